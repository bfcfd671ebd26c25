/*
 * Converts between plain question ids and their encoded form. encode interleaves the low ten
 * digits of the qid with five digits of the time, prefixes a table selector, adds a table constant
 * and rotates the bits, with a selector digit appended between the two rotations. decode undoes
 * these steps in reverse order and keeps only the qid digits.
 */
package com.baidu.iknow.uda.hive.udf.model;

public class IknowQidUtils {
  private static final int LIMIT = 591053000;
  private static long[] RANDOM = { 421904750132716L, 393437395426165L, 864691981581548L, 152975181703439L,
      749406236135867L, 230591557813724L, 403527597567568L };
  private static long MAGIC = 3969623171857971L;

  // Turns an encoded question id back into the plain id; ids below MAGIC are already plain.
  public static long decode(long qid) {
    if (qid < MAGIC)
      return qid;
    long number = qid - MAGIC;
    // Rotates within 61 bits, undoing the final rotation in encode.
    number = ((number << 50) | (number >> 11)) & 0x1fffffffffffffffL;
    // The last decimal digit holds the selector plus one; only 1..7 are accepted and anything else
    // decodes to 0.
    int idx = (int) (number % 10 - 1);
    if (idx < 0 || idx >= RANDOM.length) {
      return 0;
    }
    number = number / 10;
    number = ((number >> 52) | (number << 5)) & 0x1ffffffffffffffL;
    number = number - RANDOM[idx];
    long base = 1;
    long result = 0;
    // Each loop reads one three-digit group: two qid digits are kept and the time digit above them
    // is dropped by the division by 100.
    for (int i =0;i< 5; ++i) {
      result = number % 10 * base + result;
      base = base * 10;
      number = number / 10;
      result = number % 10 * base + result;
      base = base * 10;
      number = number / 100;
    }
    return result;
  }

  // Mixes the digits of qid and time and scrambles them; qids outside [LIMIT, MAGIC] are returned unchanged.
  public static long encode(long qid, long time) {
    if (qid > MAGIC || qid < LIMIT) {
      return qid;
    }
    long base = 1;
    long result = 0;
    long left = time;
    long right = qid;
    for (int i = 0; i < 5; ++i) {
      // Builds one three-digit group, time digit then two qid digits; time digit 9 with qid ending
      // in 12 gives 912.
      result = (left % 10 * 100 + right / 10 % 10 * 10 + right %10) * base + result;
      base = base * 1000;
      left = left / 10;
      right = right / 100;
    }
    // qid is at least LIMIT, so it is positive and idx falls in 0..6, a valid table index.
    int idx = (int) (qid % 10 % RANDOM.length);
    result = (idx + 1) * base + result;
    result = result + RANDOM[idx];
    result = (result << 52 | result >> 5) & 0x1ffffffffffffffL;
    result = result * 10 + idx + 1;
    result = (result >> 50 | result << 11) & 0x1fffffffffffffffL;
    result += MAGIC;
    return result;
  }
}
