/*
 * Holds one masechta's place in the daf yomi cycle as fixed values read through getters.
 */
package com.pelvemex.sunsettimer;

/**
 * A masechta's range of days in the daf yomi cycle. Ranges are inclusive, so pages is end - start
 * + 1; the first day shows daf {@code firstPage}, which is 2 unless given.
 */
public class Mesechta
{
  private final String name;
  private final int start;
  private final int end;
  private final int firstPage;

  public Mesechta( String name, int pages, int start, int end )
  {
    this( name, pages, start, end, 2 );
  }

  /**
   * start, end and firstPage are stored as passed with no checks, so callers must keep start <=
   * end.
   */
  public Mesechta( String name, int pages, int start, int end, int firstPage )
  {
    this.name = name;
    this.start = start;
    this.end = end;
    this.firstPage = firstPage;
  }

  public String getName()
  {
    return name;
  }

  public int getStart()
  {
    return start;
  }

  public int getEnd()
  {
    return end;
  }

  public int getFirstPage()
  {
    return firstPage;
  }
}
