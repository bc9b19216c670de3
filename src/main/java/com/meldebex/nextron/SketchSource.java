/*
 * Prepares Arduino sketch source for compiling. It blanks comments, literals and preprocessor
 * lines in a same-length copy so positions still match the source. It then tracks brace depth to
 * find top-level function definitions, and inserts prototypes for them before the first one, with
 * #line directives that keep reported line numbers equal to the sketch's own.
 */
package com.meldebex.nextron;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SketchSource {
  static String prepare(String source) {
    // Blank out comments, literals and preprocessor lines so only code structure remains.
    StringBuilder clean=new StringBuilder(source);
    boolean lineComment=false, block=false, quote=false, escaped=false, directive=false, lineStart=true; char kind=0;
    for (int i=0;i<source.length();i++){
      char c=source.charAt(i), n=i+1<source.length()?source.charAt(i+1):0;
      // Newlines are never blanked, so line counts survive; inside a literal or block comment the
      // newline falls through to that state's handling.
      if (c=='\n'){lineComment=false; directive=false; lineStart=true; if(!quote&&!block) continue;}
      if (lineComment||directive) { if(c!='\n') clean.setCharAt(i,' '); continue; }
      if (block){
        if (c!='\n') clean.setCharAt(i,' ');
        // Both characters of the closing sequence are blanked and i skips the second.
        if (c=='*'&&n=='/'){ block=false; clean.setCharAt(++i,' '); }
        continue;
      }
      if (quote){
        if (c!='\n') clean.setCharAt(i,' ');
        // An escaped quote such as \" does not end the literal.
        if (escaped) escaped=false;
        else if (c=='\\') escaped=true;
        else if (c==kind) quote=false;
        continue;
      }
      // '#' starts a directive only when it is the first non-whitespace character of a line.
      if (lineStart&&c=='#') { directive=true; clean.setCharAt(i,' '); continue; }
      if (!Character.isWhitespace(c)) lineStart=false;
      if (c=='/'&&n=='/'){ lineComment=true; clean.setCharAt(i,' '); clean.setCharAt(++i,' '); continue; }
      if (c=='/'&&n=='*'){ block=true; clean.setCharAt(i,' '); clean.setCharAt(++i,' '); continue; }
      if (c=='"'||c=='\''){ quote=true; kind=c; clean.setCharAt(i,' '); }
    }
    // Collect prototypes for top-level function definitions.
    String text=clean.toString(); int depth=0,start=0,first=-1;
    List<String> prototypes=new ArrayList<>();
    // Matches optional storage words, one or more type tokens with optional ::, * or &, then a
    // name and a parameter list without braces, semicolons or '=', so "int add(int a, int b)"
    // and "char *name()" match.
    Pattern function=Pattern.compile("(?s)\\s*((?:(?:static|inline|extern|constexpr)\\s+)*(?:[A-Za-z_]\\w*(?:::\\w+)*(?:\\s*[*&]\\s*|\\s+))+[A-Za-z_]\\w*\\s*\\([^{};=]*\\))\\s*");
    for(int i=0;i<text.length();i++){
      char c=text.charAt(i);
      // Only a brace at depth 0 ends a candidate header, which runs from the last top-level ';' or
      // '}' up to the brace.
      if(c=='{'&&depth++==0){
        String declaration=text.substring(start,i);
        Matcher matcher=function.matcher(declaration);
        if(matcher.matches()&&!declaration.contains("template")&&!declaration.contains("namespace")){
          int sourceStart=start; while(sourceStart<i&&Character.isWhitespace(text.charAt(sourceStart))) sourceStart++;
          if(first<0) first=sourceStart; prototypes.add(matcher.group(1).trim()+";");
        }
      } else if(c=='}') { depth=Math.max(0,depth-1); if(depth==0) start=i+1; }
      else if(c==';'&&depth==0) start=i+1;
    }
    String prefixHeader="#include <Arduino.h>\n#line 1 \"CodeRon.ino\"\n";
    // Without a definition, or when conditional directives appear, only the header is prepended,
    // since prototypes could land in the wrong branch.
    if(first<0||Pattern.compile("(?m)^\\s*#\\s*(if|ifdef|ifndef)\\b").matcher(source).find()) return prefixHeader+source;
    int line=1; for(int i=0;i<first;i++) if(source.charAt(i)=='\n') line++;
    return prefixHeader+source.substring(0,first)+"\n"+String.join("\n",prototypes)+"\n#line "+line+" \"CodeRon.ino\"\n"+source.substring(first);
  }
}
