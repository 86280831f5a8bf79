package self.research.ontology.swrl.builtin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML Schema date, time and duration values, with the XPath rules that the corrected built-ins
 * follow. A zone is a {@link ZoneOffset}, or null when the value has none; a value without a zone
 * counts as UTC wherever values are compared or subtracted.
 */
final class XsdValues
{
  private static final BigDecimal DAY = BigDecimal.valueOf(86_400);
  private static final BigDecimal HOUR = BigDecimal.valueOf(3_600);
  private static final BigDecimal MINUTE = BigDecimal.valueOf(60);
  private static final BigDecimal HALF = new BigDecimal("0.5");

  private static final String ZONE = "(Z|[+-]\\d{2}:\\d{2})?";
  private static final String DATE = "(-?\\d{4,})-(\\d{2})-(\\d{2})";
  private static final String TIME = "(\\d{2}):(\\d{2}):(\\d{2}(?:\\.\\d+)?)";
  private static final Pattern DURATION = Pattern.compile(
      "(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d*)?|\\.\\d+)S)?)?");
  private static final Pattern TIME_VALUE = Pattern.compile(TIME + ZONE);
  private static final Pattern DATE_VALUE = Pattern.compile(DATE + ZONE);
  private static final Pattern DATE_TIME_VALUE = Pattern.compile(DATE + "T" + TIME + ZONE);

  private XsdValues()
  {
  }

  // --- durations -------------------------------------------------------------

  /** A duration as its two XPath parts: signed months, and signed seconds for days and time. */
  record Duration(long months, BigDecimal seconds)
  {
    boolean hasMonths()
    {
      return months != 0;
    }

    boolean hasSeconds()
    {
      return seconds.signum() != 0;
    }
  }

  static Duration parseDuration(String text)
  {
    Matcher m = DURATION.matcher(text.trim());
    // At least one part must be written, and a T must be followed by a time part.
    if (!m.matches() || none(m, 2, 3, 4, 5) || m.group(5) != null && none(m, 6, 7, 8))
      throw new IllegalArgumentException("'" + text + "' is not a duration, such as P1Y2M or P1DT2H3M4.5S");
    try
    {
      long months = Math.addExact(Math.multiplyExact(number(m.group(2)), 12L), number(m.group(3)));
      BigDecimal seconds = BigDecimal.valueOf(number(m.group(4))).multiply(DAY)
          .add(BigDecimal.valueOf(number(m.group(6))).multiply(HOUR))
          .add(BigDecimal.valueOf(number(m.group(7))).multiply(MINUTE))
          .add(m.group(8) == null ? BigDecimal.ZERO : new BigDecimal(m.group(8)));
      return m.group(1) == null ? new Duration(months, seconds) : new Duration(-months, seconds.negate());
    } catch (ArithmeticException | NumberFormatException e)
    {
      throw new IllegalArgumentException("'" + text + "' is too large a duration");
    }
  }

  private static boolean none(Matcher m, int... groups)
  {
    for (int group : groups)
      if (m.group(group) != null)
        return false;
    return true;
  }

  private static long number(String digits)
  {
    return digits == null ? 0 : Long.parseLong(digits);
  }

  /** The canonical year-month duration, such as P1Y2M, -P3M or P0M. */
  static String formatYearMonth(long months)
  {
    long size = Math.abs(months);
    StringBuilder out = new StringBuilder(months < 0 ? "-P" : "P");
    if (size >= 12)
      out.append(size / 12).append('Y');
    if (size % 12 != 0 || size == 0)
      out.append(size % 12).append('M');
    return out.toString();
  }

  /** The canonical day-time duration, such as P1DT2H3M4.5S, -PT1S or PT0S. */
  static String formatDayTime(BigDecimal seconds)
  {
    if (seconds.signum() == 0)
      return "PT0S";
    BigDecimal[] days = seconds.abs().divideAndRemainder(DAY);
    BigDecimal[] hours = days[1].divideAndRemainder(HOUR);
    BigDecimal[] minutes = hours[1].divideAndRemainder(MINUTE);
    StringBuilder out = new StringBuilder(seconds.signum() < 0 ? "-P" : "P");
    if (days[0].signum() != 0)
      out.append(days[0].toBigInteger()).append('D');
    if (days[1].signum() != 0)
    {
      out.append('T');
      if (hours[0].signum() != 0)
        out.append(hours[0].toBigInteger()).append('H');
      if (minutes[0].signum() != 0)
        out.append(minutes[0].toBigInteger()).append('M');
      if (minutes[1].signum() != 0)
        out.append(scaleSeconds(minutes[1]).toPlainString()).append('S');
    }
    return out.toString();
  }

  /** Seconds with trailing zeros dropped and a scale of at least zero, so never in exponent form. */
  static BigDecimal scaleSeconds(BigDecimal seconds)
  {
    BigDecimal stripped = seconds.stripTrailingZeros();
    return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
  }

  /** XPath fn:round: the nearest whole number, a half going towards positive infinity. */
  static BigDecimal roundHalfUp(BigDecimal value)
  {
    return value.add(HALF).setScale(0, RoundingMode.FLOOR);
  }

  /** The exact seconds from one date-time to the other. */
  static BigDecimal secondsBetween(LocalDateTime from, LocalDateTime to)
  {
    java.time.Duration between = java.time.Duration.between(from, to);
    return BigDecimal.valueOf(between.getSeconds()).add(BigDecimal.valueOf(between.getNano(), 9));
  }

  // --- zones -----------------------------------------------------------------

  /** Reads Z or ±hh:mm up to 14:00; null or "" is no zone. */
  private static ZoneOffset zone(String text)
  {
    if (text == null || text.isEmpty())
      return null;
    if (text.equals("Z"))
      return ZoneOffset.UTC;
    if (text.matches("[+-]\\d{2}:\\d{2}"))
    {
      int hours = Integer.parseInt(text.substring(1, 3));
      int minutes = Integer.parseInt(text.substring(4));
      if (minutes < 60 && (hours < 14 || hours == 14 && minutes == 0))
        return ZoneOffset.ofHoursMinutes(text.startsWith("-") ? -hours : hours,
            text.startsWith("-") ? -minutes : minutes);
    }
    throw new IllegalArgumentException("'" + text + "' is not a time zone; use Z or an offset from -14:00 to +14:00");
  }

  private static String format(ZoneOffset zone)
  {
    return zone == null ? "" : zone.getId();
  }

  private static long offsetSeconds(ZoneOffset zone)
  {
    return zone == null ? 0 : zone.getTotalSeconds();
  }

  // --- times -----------------------------------------------------------------

  record Time(LocalTime time, ZoneOffset zone)
  {
    /** Seconds of the day moved to UTC, not wrapped, so times in different zones compare on one scale. */
    BigDecimal utcSeconds()
    {
      return seconds(time).subtract(BigDecimal.valueOf(offsetSeconds(zone)));
    }

    String format()
    {
      return formatTime(time) + XsdValues.format(zone);
    }
  }

  static Time parseTime(String text)
  {
    Matcher m = TIME_VALUE.matcher(text.trim());
    if (!m.matches())
      throw new IllegalArgumentException("'" + text + "' is not a time, such as 13:20:00 or 13:20:00+01:00");
    try
    {
      LocalTime time = timeOf(m.group(1), m.group(2), m.group(3));
      return new Time(time == null ? LocalTime.MIDNIGHT : time, zone(m.group(4)));
    } catch (DateTimeException e)
    {
      throw new IllegalArgumentException("'" + text + "' is not a time: " + e.getMessage());
    }
  }

  /** The time of day, or null for 24:00:00, which XML Schema reads as the end of the day. */
  private static LocalTime timeOf(String hour, String minute, String seconds)
  {
    BigDecimal s = new BigDecimal(seconds);
    if (hour.equals("24") && minute.equals("00") && s.signum() == 0)
      return null;
    return LocalTime.of(Integer.parseInt(hour), Integer.parseInt(minute), s.intValue(),
        s.remainder(BigDecimal.ONE).movePointRight(9).intValue());
  }

  private static String formatTime(LocalTime time)
  {
    String out = String.format("%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond());
    if (time.getNano() == 0)
      return out;
    return out + BigDecimal.valueOf(time.getNano(), 9).stripTrailingZeros().toPlainString().substring(1);
  }

  /** The seconds of the day, with the fraction. */
  static BigDecimal seconds(LocalTime time)
  {
    return BigDecimal.valueOf(time.toNanoOfDay(), 9);
  }

  /** Any count of seconds, negative ones too, as a time of day modulo 24 hours. */
  static LocalTime wrap(BigDecimal seconds)
  {
    BigDecimal inDay = seconds.remainder(DAY);
    if (inDay.signum() < 0)
      inDay = inDay.add(DAY);
    return LocalTime.ofNanoOfDay(inDay.setScale(9, RoundingMode.DOWN).unscaledValue().longValueExact());
  }

  // --- dates and date-times --------------------------------------------------

  record Date(LocalDate date, ZoneOffset zone)
  {
    /** Its midnight moved to UTC. */
    LocalDateTime utcStart()
    {
      return date.atStartOfDay().minusSeconds(offsetSeconds(zone));
    }

    String format()
    {
      return formatDate(date) + XsdValues.format(zone);
    }
  }

  record DateTime(LocalDateTime value, ZoneOffset zone)
  {
    /** The local date-time moved to UTC. */
    LocalDateTime utc()
    {
      return value.minusSeconds(offsetSeconds(zone));
    }

    String format()
    {
      return formatDate(value.toLocalDate()) + "T" + formatTime(value.toLocalTime()) + XsdValues.format(zone);
    }
  }

  static Date parseDate(String text)
  {
    Matcher m = DATE_VALUE.matcher(text.trim());
    if (!m.matches())
      throw new IllegalArgumentException("'" + text + "' is not a date, such as 2024-03-01");
    return new Date(dateOf(text, m), zone(m.group(4)));
  }

  static DateTime parseDateTime(String text)
  {
    Matcher m = DATE_TIME_VALUE.matcher(text.trim());
    if (!m.matches())
      throw new IllegalArgumentException("'" + text + "' is not a date-time, such as 2024-03-01T13:20:00Z");
    LocalDate date = dateOf(text, m);
    try
    {
      LocalTime time = timeOf(m.group(4), m.group(5), m.group(6));
      LocalDateTime value = time == null ? date.plusDays(1).atStartOfDay() : LocalDateTime.of(date, time);
      return new DateTime(value, zone(m.group(7)));
    } catch (DateTimeException e)
    {
      throw new IllegalArgumentException("'" + text + "' is not a date-time: " + e.getMessage());
    }
  }

  /** A date-time, or a date standing for its midnight. */
  static DateTime parseDateOrDateTime(String text)
  {
    if (text.contains("T"))
      return parseDateTime(text);
    Date date = parseDate(text);
    return new DateTime(date.date().atStartOfDay(), date.zone());
  }

  private static LocalDate dateOf(String text, Matcher m)
  {
    try
    {
      return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    } catch (DateTimeException | NumberFormatException e)
    {
      throw new IllegalArgumentException("'" + text + "' is not a date: " + e.getMessage());
    }
  }

  private static String formatDate(LocalDate date)
  {
    return (date.getYear() < 0 ? "-" : "")
        + String.format("%04d-%02d-%02d", Math.abs(date.getYear()), date.getMonthValue(), date.getDayOfMonth());
  }

  // --- builders --------------------------------------------------------------

  static Date buildDate(long year, long month, long day, String zone)
  {
    if (Math.abs(year) > 999_999_999)
      throw new IllegalArgumentException("year " + year + " is out of range");
    if (month < 1 || month > 12)
      throw new IllegalArgumentException("month " + month + " is out of range; use 1 to 12");
    if (day < 1 || day > 31)
      throw new IllegalArgumentException("day " + day + " is out of range; use 1 to 31");
    LocalDate first = LocalDate.of((int) year, (int) month, 1);
    if (day > first.lengthOfMonth())
      throw new IllegalArgumentException(
          day + " " + first.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + year + " does not exist");
    return new Date(first.withDayOfMonth((int) day), zone(zone));
  }

  static Time buildTime(long hour, long minute, BigDecimal seconds, String zone)
  {
    if (hour < 0 || hour > 23)
      throw new IllegalArgumentException("hour " + hour + " is out of range; use 0 to 23");
    if (minute < 0 || minute > 59)
      throw new IllegalArgumentException("minute " + minute + " is out of range; use 0 to 59");
    if (seconds.signum() < 0 || seconds.compareTo(MINUTE) >= 0)
      throw new IllegalArgumentException("second " + seconds.toPlainString() + " is out of range; use 0 to less than 60");
    return new Time(wrap(BigDecimal.valueOf(hour * 3_600 + minute * 60).add(seconds)), zone(zone));
  }

  /** Joins the date with the time and the time's zone. */
  static DateTime buildDateTime(Date date, Time time)
  {
    return new DateTime(LocalDateTime.of(date.date(), time.time()), time.zone());
  }
}
