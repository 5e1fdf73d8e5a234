package com.garvodor.iminprinter;

public final class R {
  private R() {}

  public static final class drawable {
    public static int black_logo = 2131165308;

    private drawable() {}
  }
}
