package com.pelvemex.sunsettimer;

/** The shmita arithmetic on the Hebrew year. */
final class ShmitaCycle {
  private ShmitaCycle() {}

  /** The shmita year: the seventh of the cycle. */
  static boolean isShmita(int hYear) {
    // Example: 5782 = 7 × 826, so it is a shmita year.
    return Math.floorMod(hYear, 7) == 0;
  }

  /** 1..7, with shmita the seventh; floorMod keeps years before 1 inside the same seven. */
  static int yearOfCycle(int hYear) {
    // Example: 5782 gives floorMod(5781, 7) + 1 = 6 + 1 = 7.
    return Math.floorMod(hYear - 1, 7) + 1;
  }

  /** The fourth and seventh years of the cycle: the years of biur. */
  static boolean isBiurYear(int hYear) {
    int year = yearOfCycle(hYear);
    return year == 4 || year == 7;
  }
}
