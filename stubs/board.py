#!/usr/bin/env python3
"""Stand-in for a NEXTRON or SPEEDRON robot board: an ESP32 running the CodeRon service firmware.

It opens a pseudo-terminal and links its slave end as /dev/COM<n> (root is needed), where the
bridge opens it as a serial port, and listens on TCP (the same line protocol, default
127.0.0.1:3232) and HTTP (default 127.0.0.1:80); --tcp 0 or --http 0 turns one off. A command
line is tab-separated (command, password, arguments) and gets one JSON line back, {"error": text}
when refused. Other lines are console text: "CRCAL1 STATUS|MEASURE nonce" is the USB service
measurement, and any other text is answered with a line computed from it. The board keeps its
state while it runs (password, name, calibration, sequences, tactics, PID values and sensor
order, the installed image) and writes its identity and status to BOARDS/COM<n>.json, which is
removed together with the /dev link when it stops (SIGTERM or Ctrl-C). After a verified upload it
runs the new image: when that image carries one CODERON_BOOT_DIAG_V1_<32 hex> marker, INFO has the
image's bootDiagnostics and the state file its imageTag, next to the name of its Bluetooth serial
(SPP) service (--spp-name), which the service-ready helper stand-in reports.
Usage: python3 stubs/board.py --port COM11 [--model SPEEDRON] [--tcp 0] [--http 0] [--help]
"""
import argparse, base64, functools, hashlib, json, math, operator, os, pty, re, secrets, signal
import socketserver, sys, threading, time, tty
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# INFO's capability fields with their defaults (pidEnabled: 1 on a SPEEDRON); FLAGS are booleans.
CAPS = {"protocol": 1, "maxFirmware": 0x1E0000, "binaryBlock": 4096, "wifiUpload": 1,
        "serviceCalibration": 1, "switchCalibration": 1, "sequenceEnabled": 1, "pidEnabled": None,
        "runtime": 1, "tactics": 1}
FLAGS = ("wifiUpload", "sequenceEnabled", "tactics")
PID_MAX = (500000, 200000, 50000, 255, 255, 255, 2000, 1)
PID_DEFAULT = [1200, 0, 6000, 120, 200, 80, 10, 1]
TUNE_MAX = {"speed": 255, "turnSpeed": 255, "turnMs": 5000, "lineThreshold": 4095, "opponentThreshold": 4095}
TUNE_DEFAULT = {"speed": 180, "turnSpeed": 140, "turnMs": 250, "lineThreshold": 2000, "opponentThreshold": 1500}


class Refused(Exception):
    """A request the board turns down; its text goes back as {"error": text}."""


def number(text, low, high):
    value = int(text)
    if not low <= value <= high:
        raise Refused("Değer aralık dışında: %s" % text)
    return value


def app_image(data):
    """Checks an ESP32 application image as the boot loader does (segments, XOR checksum, appended
    SHA-256). Returns the project profile it carries (a 64-hex string standing alone, not the end of
    a marker such as CODERON_SPP_ALIAS_V1_<64 hex>; "" for none), None if bad."""
    if len(data) < 40 or data[0] != 0xE9:
        return None
    at, check = 24, 0xEF
    for _ in range(data[1]):
        size = int.from_bytes(data[at + 4:at + 8], "little")
        if at + 8 + size > len(data):
            return None
        check = functools.reduce(operator.xor, data[at + 8:at + 8 + size], check)
        at += 8 + size
    at |= 15  # the checksum ends the image's last 16-byte block, the SHA-256 (if flagged) follows
    hashed = data[23] == 1
    if len(data) != at + 1 + 32 * hashed or data[at] != check or hashed and data[at + 1:] != hashlib.sha256(data[:at + 1]).digest():
        return None
    found = re.search(rb"(?<![0-9a-f_])[0-9a-f]{64}(?![0-9a-f])", data)
    return found.group().decode() if found else ""


def alias(text):
    if not re.fullmatch(r"[A-Za-z0-9 _.-]{1,31}", text):
        raise argparse.ArgumentTypeError("1 to 31 of A-Z a-z 0-9 space _ . -")
    return text


class Board:
    def __init__(self, o):
        self.o, self.lock, self.file = o, threading.RLock(), os.path.join(o.boards, o.port + ".json")
        self.id = o.id or "A1B2C3D4%04X" % int(re.sub(r"\D", "", o.port) or 0)
        self.name, self.password = o.name or "%s-%s" % (o.model, self.id[-4:]), o.password
        self.profile = hashlib.sha256(o.profile.encode()).hexdigest()
        self.caps = {key: bool(getattr(o, key)) if key in FLAGS else getattr(o, key) for key in CAPS}
        self.switches, self.centers, self.calibrated = 0, [0] * 16, False
        self.service = {"ready": False, "value": 0}
        self.sequences, self.tactics, self.pid = {}, {}, {}
        self.sensor = {"count": 8, "white": 0, "order": list(range(8)), "calibrated": False, "capturing": False}
        self.low, self.high = [0] * 16, [4095] * 16
        self.image, self.status = None, "running"
        self.boot()

    def boot(self):
        """What a restart clears: RAM-only PID values, open sessions and transfers, the HTTP token."""
        self.session = self.ota = self.token = None
        self.booted, self.bootTag = time.monotonic(), secrets.token_hex(8)
        self.ram, self.measuring, self.tick = {}, 0, 0
        self.sensor["capturing"] = False

    def info(self):
        info = dict(self.caps, id=self.id, model=self.o.model, name=self.name, profile=self.profile)
        if self.image and self.image["tag"]:  # the running image's boot: begin returned at 120 ms, started at 180 ms
            uptime = min(86400000, 180 + int((time.monotonic() - self.booted) * 1000))
            info["bootDiagnostics"] = {"schema": 1, "bootTag": self.bootTag, "imageTag": self.image["tag"], "resetReason": 3,
                                       "uptimeMs": uptime, "beginReturned": True, "beginOkay": True, "beginReturnedAtMs": 120,
                                       "startEventSeen": True, "startOkay": True, "startEventAtMs": 180, "startStatus": 0,
                                       "extraStartEvents": 0}
        return info

    def save(self):
        state = dict(self.info(), port=self.o.port, pid=os.getpid(), status=self.status, chip=self.o.chip,
                     tcp=self.o.tcp, http=self.o.http, image=self.image, sppName=self.o.spp_name or self.name)
        with open(self.file + ".tmp", "w") as out:
            json.dump(state, out)
        os.replace(self.file + ".tmp", self.file)

    def level(self, mask):
        """ADC reading of the four switches' resistor ladder in position mask."""
        return 180 + 245 * mask + int(self.id[-2:], 16) % 32

    def raw(self):
        """One reading of the 16 line sensors; the line moves under them from reading to reading."""
        self.tick += 1
        line = 7.5 + 6 * math.sin(self.tick)
        return [300 + round(3500 * math.exp(-((channel - line) / 1.5) ** 2)) for channel in range(16)]

    # serial and TCP ---------------------------------------------------------------------------
    def serve(self, stream, write):
        for raw in iter(stream.readline, b""):
            line = raw.decode("utf-8", "replace").strip("\r\n")
            if "\t" in line:
                fields = line.split("\t")
                # BLOCK's raw bytes follow its line; they are read even when the command is refused.
                block = len(fields) == 4 and fields[0] == "BLOCK" and fields[3].isdigit() and int(fields[3]) <= 4096
                data = stream.read(int(fields[3])) if block else b""
                with self.lock:
                    self.block = data
                    try:
                        reply = json.dumps(self.command(fields), ensure_ascii=False)
                    except Refused as refused:
                        reply = json.dumps({"error": str(refused)}, ensure_ascii=False)
            elif line.strip():
                with self.lock:
                    reply = self.text(line.strip())
            else:
                continue
            write((reply + "\n").encode())

    def command(self, fields):
        handler = getattr(self, "c_" + fields[0], None)
        if fields[1] != self.password:
            raise Refused("Şifre yanlış.")
        if handler is None:
            raise Refused("Bilinmeyen komut: " + fields[0])
        try:
            return handler(*fields[2:])
        except (TypeError, ValueError, IndexError):
            raise Refused("Geçersiz argüman: " + fields[0])

    def text(self, line):
        words = line.split()
        if len(words) != 3 or words[0] != "CRCAL1":
            return '%s %s: "%s" alındı (%d bayt)' % (self.o.model, self.id, line, len(line.encode()))
        if words[1] == "MEASURE":
            self.measuring, self.service["ready"] = 3, False
        elif words[1] == "STATUS" and self.measuring:
            self.measuring -= 1
            if not self.measuring:
                self.service = {"ready": True, "value": self.level(15)}
        reply = dict(self.service_view(), nonce=words[2], model=self.o.model, id=self.id,
                     error="" if words[1] in ("STATUS", "MEASURE") else "Bilinmeyen komut: " + words[1])
        return "CRCAL1 " + json.dumps(reply)

    def c_INFO(self):
        return self.info()

    def c_ADC(self):
        return {"schema": 1, "switches": self.switches, "switchAdc": self.level(self.switches),
                "battery": 7400, "raw": self.raw()}

    def c_WIFI(self):
        return {"wifi": True, "ssid": self.name, "host": self.o.host, "tcp": self.o.tcp, "http": self.o.http}

    def service_view(self):
        return dict(self.service, schema=1, measuring=self.measuring > 0)

    def c_SERVICEGET(self):
        return self.service_view()

    def c_SERVICEMEASURE(self):
        self.service = {"ready": True, "value": self.level(15)}
        return self.service_view()

    # switch calibration: one session measures the 16 positions, commit stores them
    def calibration(self, sid=None):
        if sid is not None and (self.session is None or self.session["id"] != sid.lower()):
            raise Refused("Kalibrasyon oturumu yok.")
        view = self.session or {"id": "", "centers": self.centers, "measured": [self.calibrated] * 16}
        return {"schema": 1, "session": view["id"], "calibrated": self.calibrated, "centers": view["centers"],
                "measured": view["measured"], "complete": all(view["measured"])}

    def c_CALGET(self):
        return self.calibration()

    def c_CALBEGIN(self):
        self.session = {"id": secrets.token_hex(8), "centers": [0] * 16, "measured": [False] * 16}
        return self.calibration()

    def c_CALMEASURE(self, sid, mask):
        self.calibration(sid)
        mask = number(mask, 0, 15)
        self.session["centers"][mask], self.session["measured"][mask] = self.level(mask), True
        return self.calibration()

    def c_CALSTATUS(self, sid):
        return self.calibration(sid)

    def c_CALCOMMIT(self, sid):
        if not self.calibration(sid)["complete"]:
            raise Refused("16 konumun hepsi ölçülmedi.")
        self.centers, self.calibrated, self.session = self.session["centers"], True, None
        return self.calibration()

    def c_CALCANCEL(self, sid):
        self.calibration(sid)
        self.session = None
        return self.calibration()

    # sequences: stored per mask with the profile of the project that wrote them
    def own(self, profile):
        if profile != self.profile:
            raise Refused("Kartta farklı proje yüklü.")

    def sequence(self, profile, mask, finish=None, steps=None):
        self.own(profile)
        mask = number(mask, 0, 14)
        if steps is not None:
            limits = ((-255, 255), (-255, 255), (1, 60000))
            parsed = [[number(value, *limit) for value, limit in zip(step.split(","), limits, strict=True)]
                      for step in steps.split(";") if step]
            if len(parsed) > 32:
                raise Refused("En fazla 32 adım.")
            self.sequences[mask] = {"profile": profile, "finishStop": number(finish, 0, 1) == 1,
                                    "steps": [dict(zip(("left", "right", "ms"), step)) for step in parsed]}
        stored = self.sequences.get(mask, {"profile": self.profile, "finishStop": True, "steps": []})
        return dict(stored, schema=1, mask=mask)

    def c_SEQGET(self, profile, mask):
        return self.sequence(profile, mask)

    def c_SEQSET(self, profile, mask, finish, steps):
        return self.sequence(profile, mask, finish, steps)

    # SPEEDRON PID: saved values per mask, RAM values until the next restart, the sensor order
    def pid_view(self, mask=None):
        shown = self.switches if mask is None else mask
        view = {"schema": 1, "profile": self.profile, "sensor": dict(self.sensor),
                "values": self.ram.get(shown) or self.pid.get(shown) or PID_DEFAULT}
        return view if mask is None else dict(view, mask=mask, temporary=mask in self.ram)

    def pid_mask(self, profile, mask):
        self.own(profile)
        return number(mask, 0, 14)

    def c_PIDGET(self, profile, mask):
        return self.pid_view(self.pid_mask(profile, mask))

    def c_PIDRELOAD(self, profile, mask):
        mask = self.pid_mask(profile, mask)
        self.ram.pop(mask, None)
        return self.pid_view(mask)

    def c_PIDSET(self, profile, mask, mode, values):
        mask = self.pid_mask(profile, mask)
        values = [number(value, 0, top) for value, top in zip(values.split(","), PID_MAX, strict=True)]
        if values[3] > values[4] or mode not in ("ram", "save"):
            raise Refused("PID değerleri geçersiz.")
        if mode == "ram":
            self.ram[mask] = values
        else:
            self.pid[mask] = values
            self.ram.pop(mask, None)
        return self.pid_view(mask)

    def c_PIDSENSE(self, profile, mask):
        mask, raw = self.pid_mask(profile, mask), self.raw()
        norm = [min(1000, max(0, (raw[c] - self.low[c]) * 1000 // max(1, self.high[c] - self.low[c])))
                for c in self.sensor["order"]]
        norm = [1000 - value for value in norm] if self.sensor["white"] else norm
        total = sum(norm)
        error = round(sum(i * v for i, v in enumerate(norm)) / total * 2000 / (len(norm) - 1) - 1000) if total else 0
        return {"schema": 1, "profile": self.profile, "mask": mask, "sensor": dict(self.sensor), "raw": raw,
                "normalized": norm, "valid": self.sensor["calibrated"] and total > 0, "errorMilli": error}

    def c_PIDCONFIG(self, profile, spec):
        self.own(profile)
        count, white, *order = [int(value) for value in spec.split(",")]
        if count != len(order) or not 2 <= count <= 16 or len(set(order)) != count or white not in (0, 1) \
                or not all(0 <= channel <= 15 for channel in order):
            raise Refused("Sensör düzeni geçersiz.")
        self.sensor.update(count=count, white=white, order=order, calibrated=False)
        return self.pid_view()

    def c_PIDCALBEGIN(self, profile):
        self.own(profile)
        self.sensor["capturing"] = True
        return self.pid_view()

    def c_PIDCALCOMMIT(self, profile):
        self.own(profile)
        if not self.sensor["capturing"]:
            raise Refused("Sensör kalibrasyonu başlatılmadı.")
        sweep = [self.raw() for _ in range(32)]  # readings taken while the robot is moved over the line
        self.low, self.high = [min(r[c] for r in sweep) for c in range(16)], [max(r[c] for r in sweep) for c in range(16)]
        self.sensor.update(capturing=False, calibrated=all(self.high[c] - self.low[c] >= 1000 for c in self.sensor["order"]))
        return self.pid_view()

    def c_PIDCALCANCEL(self, profile):
        self.own(profile)
        self.sensor["capturing"] = False
        return self.pid_view()

    # OTA over the line protocol: BEGIN size md5, DATA offset hex or BLOCK offset count + bytes, END
    def c_BEGIN(self, size, md5):
        size = number(size, 1, self.caps["maxFirmware"])
        if not re.fullmatch(r"[0-9a-f]{32}", md5):
            raise Refused("MD5 geçersiz.")
        self.ota, self.status = {"size": size, "md5": md5, "data": bytearray()}, "updating"
        self.save()
        return {"received": 0, "size": size}

    def take(self, offset, chunk):
        if self.ota is None:
            raise Refused("Önce BEGIN gönderin.")
        data = self.ota["data"]
        if int(offset) != len(data) or len(data) + len(chunk) > self.ota["size"]:
            raise Refused("Aktarım sırası hatalı.")
        data += chunk
        return {"received": len(data)}

    def c_DATA(self, offset, text):
        return self.take(offset, bytes.fromhex(text))

    def c_BLOCK(self, offset, count):
        if len(self.block) != int(count):
            raise Refused("Blok eksik.")
        return self.take(offset, self.block)

    def c_END(self):
        if self.ota is None:
            raise Refused("Önce BEGIN gönderin.")
        ota, self.ota = self.ota, None
        data = bytes(ota["data"])
        md5 = hashlib.md5(data).hexdigest()
        verified = len(data) == ota["size"] and md5 == ota["md5"] and self.install(data)
        if not verified:
            self.status = "running"
            self.save()
        return {"verified": verified, "received": len(data), "md5": md5}

    def install(self, data):
        """Restarts into a valid application image, whose profile (if it carries one) it reports."""
        profile = app_image(data)
        if profile is None:
            return False
        self.profile = profile or self.profile
        tags = re.findall(rb"CODERON_BOOT_DIAG_V1_([a-f0-9]{32})", data)
        self.image = {"size": len(data), "md5": hashlib.md5(data).hexdigest(), "tag": tags[0].decode() if len(tags) == 1 else ""}
        self.status = "running"
        self.boot()
        self.save()
        return True

    # HTTP -------------------------------------------------------------------------------------
    def web(self, path, query, body, headers):
        if headers.get("Authorization") != "Basic " + base64.b64encode(("admin:" + self.password).encode()).decode():
            return 401, {"error": "Şifre yanlış."}
        if body is not None and (self.token is None or headers.get("X-Nextron-Token") != self.token):
            return 403, {"error": "Oturum belirteci geçersiz."}
        form = dict(query)
        if body is not None and path != "/update":
            form.update((key, values[-1]) for key, values in parse_qs(body.decode(), keep_blank_values=True).items())
        if path == "/info":
            self.token = secrets.token_hex(16)
            return 200, dict(self.info(), token=self.token)
        if path == "/adc":
            return 200, self.c_ADC()
        if path == "/sequence":
            return 200, self.sequence(form["profile"], form["mask"], form.get("finishStop"), form.get("steps") if body is not None else None)
        if path == "/tactics":
            if not self.caps["tactics"]:
                return 404, {"error": "Taktik desteği yok."}
            mask = number(form["mask"], 0, 14)
            if body is not None:
                self.tactics[mask] = {key: number(form[key], 0, top) for key, top in TUNE_MAX.items()}
            return 200, {"schema": 1, "mask": mask, "values": self.tactics.get(mask, TUNE_DEFAULT)}
        if path == "/settings" and body is not None:
            name, password = form["name"], form.get("password", "")
            if not re.fullmatch(r"[A-Za-z0-9_-]{1,32}", name) or password and not re.fullmatch(r"[!-~]{8,63}", password):
                raise Refused("Ad veya şifre biçimi geçersiz.")
            self.name, self.password = name, password or self.password
            self.save()
            return 200, {"name": name, "passwordChanged": bool(password)}
        if path == "/update" and body is not None:
            # multipart/form-data with one part: the image lies between its head and the closing boundary
            image = body.split(b"\r\n\r\n", 1)[-1].rsplit(b"\r\n--", 1)[0]
            if len(image) != int(headers.get("X-Firmware-Size", -1)) or not self.install(image):
                raise Refused("Yazılım doğrulanamadı.")
            return 200, {"verified": True, "size": len(image), "md5": self.image["md5"]}
        return 404, {"error": "Bulunamadı."}


class Lines(socketserver.StreamRequestHandler):
    def handle(self):
        self.server.board.serve(self.rfile, self.wfile.write)


class Web(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(None)

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get("Content-Length", 0))))

    def answer(self, body):
        board, url = self.server.board, urlsplit(self.path)
        query = {key: values[-1] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        with board.lock:
            try:
                code, reply = board.web(url.path, query, body, self.headers)
            except Refused as refused:
                code, reply = 400, {"error": str(refused)}
            except (KeyError, TypeError, ValueError):
                code, reply = 400, {"error": "Geçersiz istek."}
        data = json.dumps(reply, ensure_ascii=False).encode()
        self.send_response(code)
        if code == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="%s"' % board.name)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--port", required=True, help="COM name linked in /dev, e.g. COM11")
    parser.add_argument("--boards", default="/tmp/nextron-boards", help="folder of the state files")
    parser.add_argument("--host", default="127.0.0.1", help="address TCP and HTTP listen on")
    parser.add_argument("--tcp", type=int, default=3232, help="TCP port of the line protocol, 0 = off")
    parser.add_argument("--http", type=int, default=80, help="HTTP port, 0 = off")
    parser.add_argument("--model", default="NEXTRON", choices=("NEXTRON", "SPEEDRON"))
    parser.add_argument("--id", help="12 hex digits (default from the COM number)")
    parser.add_argument("--password", default="Nextron2026")
    parser.add_argument("--name", help="default MODEL-<last four of id>")
    parser.add_argument("--spp-name", type=alias, help="name of its Bluetooth serial service (default the name)")
    parser.add_argument("--profile", default="demo", help="project id of the running program (INFO has its SHA-256)")
    parser.add_argument("--chip", default="esp32", help="chip the esptool stand-in finds")
    for key, default in CAPS.items():
        parser.add_argument("--" + key, type=int, default=default, help="INFO field (default %s)" % default)
    o = parser.parse_args()
    o.pidEnabled = int(o.model == "SPEEDRON") if o.pidEnabled is None else o.pidEnabled
    os.makedirs(o.boards, exist_ok=True)
    board, link = Board(o), "/dev/" + o.port
    try:
        os.kill(json.load(open(board.file))["pid"], 0)
        sys.exit(o.port + " is used by a running board stand-in")
    except (OSError, ValueError, KeyError):
        pass
    servers = []
    if o.tcp:
        socketserver.ThreadingTCPServer.allow_reuse_address = socketserver.ThreadingTCPServer.daemon_threads = True
        servers.append(socketserver.ThreadingTCPServer((o.host, o.tcp), Lines))
    if o.http:
        servers.append(ThreadingHTTPServer((o.host, o.http), Web))
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *ignored: sys.exit(0))
    try:
        for server in servers:
            server.board = board
            threading.Thread(target=server.serve_forever, daemon=True).start()
        board.save()
        os.write(master, ("%s %s servis hazır (%s)\r\n" % (o.model, board.id, o.port)).encode())
        print("ready %s %s %s" % (o.port, o.model, board.id), flush=True)
        board.serve(open(master, "rb"), lambda data: os.write(master, data))
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(link)
        os.remove(board.file)


if __name__ == "__main__":
    main()
