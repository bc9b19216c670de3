// Stand-in for the ESP32 Arduino core's Arduino.h: declares only what the sketches in the tests
// and the README call. Their bodies belong to the core library, which the linker stand-in does
// not carry.
#pragma once
#include <stddef.h>
#include <stdint.h>

#define LOW 0x0
#define HIGH 0x1
#define OUTPUT 0x03

void pinMode(uint8_t pin, uint8_t mode);
void digitalWrite(uint8_t pin, uint8_t value);
void delay(uint32_t ms);

class HardwareSerial {
public:
  void begin(unsigned long baud);
  size_t println(const char *text);
};
extern HardwareSerial Serial;
