package net.almevan.util;

/**
 * A printf-style format for one value, such as "%10d", "%10s" or "%.02f", made once and applied to
 * many values with form().
 */
public class PrintFormat {
  private String format;

  public PrintFormat(String format) {
    this.format = format;
  }

  public String form(long value) {
    return String.format(format, Long.valueOf(value));
  }

  public String form(String value) {
    return String.format(format, value);
  }

  public String form(double value) {
    return String.format(format, Double.valueOf(value));
  }
}
