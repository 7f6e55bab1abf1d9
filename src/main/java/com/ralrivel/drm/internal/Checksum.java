/*
 * Builds a 32-bit self-check word from an int seed and caps sizes. The check value comes from a
 * Random seeded with the seed. A running sum and a running total are folded over the seed's bytes,
 * the check and the constant 123. These are packed together with random filler bits. clampSize
 * only bounds a length.
 */
package com.ralrivel.drm.internal;

import java.util.Random;

public final class Checksum
{
  public static int seededChecksum(int seed)
    throws Exception
  {
    Random random = new Random();
    random.setSeed(seed);
    
    int check = random.nextInt(62);
    // Rounding down to a multiple of 5 and then adding 1 makes check ≡ 1 (mod 5), in 1..61. For
    // example, 37 becomes 35 and then 36.
    check -= check % 5;
    check++;
    
    int base = 0;
    // The byte order here is bits 8–15, 16–23, 0–7, then 24–31, then check and 123, each step mod
    // 255. decrypt in LocalHostProxy repeats this exact order to verify the result.
    int sum = (base + ((seed & 0xFF00) >>> 8)) % 255;
    int total = (base + sum) % 255;
    sum = (sum + ((seed & 0xFF0000) >>> 16)) % 255;
    total = (total + sum) % 255;
    sum = (sum + (seed & 0xFF)) % 255;
    total = (total + sum) % 255;
    sum = (sum + ((seed & 0xFF000000) >>> 24)) % 255;
    total = (total + sum) % 255;
    sum = (sum + (check & 0xFF)) % 255;
    total = (total + sum) % 255;
    sum = (sum + 123) % 255;
    total = (total + sum) % 255;
    // The layout is sum in bits 24–31, check in bits 8–13, a second nextInt in bits 14–23, and
    // total in bits 0–7.
    return (sum & 0xFF) << 24 & 0xFF000000 | 
      (check & 0xFF) << 8 & 0x3F00 | random.nextInt() & 0xFFC000 | total & 0xFF;
  }
  
  public static long clampSize(long size)
  {
    // Any size above 50,000,000 is capped; for example, 60,000,000 returns 50,000,000.
    if (size > 50000000L) {
      size = 50000000L;
    }
    return size;
  }
}
