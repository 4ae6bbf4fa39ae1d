/*
 * Implements arithmetic on sign-magnitude fixed-point numbers of 1/1024 resolution, each stored in
 * one mutable long. Values come from whole numbers (of), from decimal text (parse) or from raw
 * bits (setRaw). The instance operations overwrite the receiver, sum, difference, product and
 * quotient return a new object, and the Into forms write a third one. Every operation works on the
 * 30-bit magnitude and decides bit 30 separately. The shared constants are ordinary mutable
 * objects, so an in-place operation called on one changes it for every user.
 */
package app.core;

/**
 * Sign-magnitude fixed point value: bits 0-9 hold the fraction, bits 10-29 the
 * integer part and bit 30 the sign.
 */
public final class FixedPoint {
  public static final FixedPoint ZERO;
  public static final FixedPoint ONE;
  public static final FixedPoint HALF;
  public static final FixedPoint THREE_HALVES;
  public static final FixedPoint TWO;
  public static final FixedPoint MINUS_ONE;
  private long raw = 0L;

  public FixedPoint() {
  }

  public FixedPoint(long value) {
    this.setValue(value);
  }

  /**
   * Takes whole numbers only: -3 gives magnitude 3 << 10 = 3072 with bit 30 set. Nothing masks the
   * shift, so a magnitude of 2^20 or more reaches bit 30 and above.
   */
  public final void setValue(long value) {
    int sign = 0;
    if (value < 0L) {
      sign = 1;
      value = -value;
    }

    this.raw = value << 10;
    this.raw |= sign << 30;
  }

  public FixedPoint(FixedPoint other) {
    this.raw = other.raw;
  }

  /**
   * The accepted form is an optional '-', then digits, then an optional '.' and up to three
   * fraction digits. Missing fraction digits are padded with zeros. "1.5" gives integer 1 and
   * fraction "500", 500/1000 of the 10-bit field, so raw is 1024 | 512 = 1536. Digits past the
   * third are ignored. Other characters throw NumberFormatException, and an empty string fails at
   * charAt.
   */
  public FixedPoint(String value) {
    int sign = 0;
    String integerPart = "0";
    String fractionPart = "0";
    int index = 0;

    char ch;
    // A lone "-" or "-0" parses to zero with bit 30 set, and isEqual, which compares raw bits,
    // does not match that to ZERO.
    if ((ch = value.charAt(index)) == '-') {
      sign = 1;
      ++index;
    }

    while(index < value.length() && (ch = value.charAt(index)) != '.') {
      if (ch != '0' && ch != '1' && ch != '2' && ch != '3' && ch != '4' && ch != '5' && ch != '6' && ch != '7' && ch != '8' && ch != '9') {
        throw new NumberFormatException();
      }

      if (integerPart.equals("0")) {
        integerPart = String.valueOf(ch);
      } else {
        integerPart = (new StringBuffer()).append(integerPart).append(ch).toString();
      }

      ++index;
    }

    // Steps past the '.', or past the end when there is none; in that case the fraction loop is
    // skipped and the padding yields zero.
    ++index;
    int digitCount = 0;

    // At most three fraction digits are read
    while(index < value.length()) {
      ch = value.charAt(index);
      if (ch != '0' && ch != '1' && ch != '2' && ch != '3' && ch != '4' && ch != '5' && ch != '6' && ch != '7' && ch != '8' && ch != '9') {
        throw new NumberFormatException();
      }

      // A digit replaces a lone "0", but digitCount still counts the zero. So "1.05" becomes "5",
      // is padded to "50" and gives 50 thousandths.
      if (fractionPart.equals("0")) {
        fractionPart = String.valueOf(ch);
      } else {
        fractionPart = (new StringBuffer()).append(fractionPart).append(ch).toString();
      }

      ++digitCount;
      if (digitCount == 3) {
        break;
      }

      ++index;
    }

    while(digitCount < 3) {
      fractionPart = (new StringBuffer()).append(fractionPart).append(0).toString();
      ++digitCount;
    }

    this.raw = Long.parseLong(integerPart) << 10;
    // The three decimal digits are thousandths, scaled to the 10-bit fraction field. Their
    // maximum, 999, gives 1022.
    this.raw |= (Long.parseLong(fractionPart) << 10) / 1000L & 1023L;
    this.raw |= sign << 30 & Integer.MAX_VALUE;
  }

  public final void setRaw(long raw) {
    this.raw = raw;
  }

  public static FixedPoint of(long value) {
    return new FixedPoint(value);
  }

  public static FixedPoint parse(String value) {
    return new FixedPoint(value);
  }

  /**
   * The result is truncated toward zero: raw 1536 gives 1, and the same value with the sign bit
   * gives -1.
   */
  public final int toInt() {
    int result;
    result = (int)this.raw;
    result >>= 10;
    // Raw uses only bits 0 to 30, so the int cast loses nothing. After the shift the sign sits at
    // bit 20, just above the 20-bit mask 1048575, which strips it.
    result &= 1048575;
    if (isNegative(this)) {
      result = -result;
    }

    return result;
  }

  public final String toString() {
    String text = "";
    if (isNegative(this)) {
      text = "-";
    }

    // The fraction field is printed as three decimal digits, then the last two characters are
    // dropped. Raw 1536 becomes "1.500" and then "1.5".
    long thousandths = (this.raw & 1023L) * 1000L >> 10;
    String integerText = (new StringBuffer()).append(text).append(String.valueOf(this.raw >> 10 & 1048575L)).append(".").toString();
    // The zero padding keeps three digits, so the cut below always leaves just the tenths,
    // truncated: raw 1023 gives 999 thousandths, "0.999", which is shown as "0.9".
    if (thousandths < 10L) {
      text = (new StringBuffer()).append(integerText).append("00").append(String.valueOf(thousandths)).toString();
    } else if (thousandths < 100L) {
      text = (new StringBuffer()).append(integerText).append("0").append(String.valueOf(thousandths)).toString();
    } else {
      text = (new StringBuffer()).append(integerText).append(String.valueOf(thousandths)).toString();
    }

    return text.substring(0, text.length() - 2);
  }

  public final void add(FixedPoint other) {
    long result;
    // Equal signs add the magnitudes and keep this sign, and a sum reaching 2^30 lands in bit 30.
    // Mixed signs subtract the negative magnitude from the positive one: 1 + (-1.5) gives 1024 -
    // 1536 = -512, stored as 512 with bit 30, that is -0.5.
    if (isNegative(this) && isNegative(other) || !isNegative(this) && !isNegative(other)) {
      result = this.raw & 1073741823L;
      result += other.raw & 1073741823L;
      result |= this.raw & 1073741824L;
    } else {
      result = isNegative(this) ? other.raw & 1073741823L : this.raw & 1073741823L;
      result -= isNegative(this) ? this.raw & 1073741823L : other.raw & 1073741823L;
      if (result < 0L) {
        result = -result;
        result |= 1073741824L;
      }
    }

    this.raw = result;
  }

  public final void subtractAssign(FixedPoint other) {
    this.raw = subtractRaw(this, other);
  }

  public final void multiplyAssign(FixedPoint other) {
    this.raw = multiplyRaw(this, other);
  }

  public final void divideAssign(FixedPoint other) {
    this.raw = divideRaw(this, other);
  }

  public static FixedPoint sum(FixedPoint firstOperand, FixedPoint secondOperand) {
    FixedPoint result;
    (result = new FixedPoint(firstOperand)).add(secondOperand);
    return result;
  }

  public static void sumInto(FixedPoint firstOperand, FixedPoint secondOperand, FixedPoint targetPoint) {
    // The sum is finished in a new object before it is copied, so targetPoint may be one of the
    // operands.
    targetPoint.raw = sum(firstOperand, secondOperand).raw;
  }

  public static FixedPoint difference(FixedPoint firstOperand, FixedPoint secondOperand) {
    long resultRaw = subtractRaw(firstOperand, secondOperand);
    FixedPoint result;
    (result = new FixedPoint()).raw = resultRaw;
    return result;
  }

  public static void differenceInto(FixedPoint firstOperand, FixedPoint secondOperand, FixedPoint targetPoint) {
    targetPoint.raw = subtractRaw(firstOperand, secondOperand);
  }

  public static FixedPoint product(FixedPoint firstOperand, FixedPoint secondOperand) {
    long resultRaw = multiplyRaw(firstOperand, secondOperand);
    FixedPoint result;
    (result = new FixedPoint()).raw = resultRaw;
    return result;
  }

  public static void productInto(FixedPoint firstOperand, FixedPoint secondOperand, FixedPoint targetPoint) {
    targetPoint.raw = multiplyRaw(firstOperand, secondOperand);
  }

  public static FixedPoint quotient(FixedPoint firstOperand, FixedPoint secondOperand) {
    long resultRaw = divideRaw(firstOperand, secondOperand);
    FixedPoint result;
    (result = new FixedPoint()).raw = resultRaw;
    return result;
  }

  public static void quotientInto(FixedPoint firstOperand, FixedPoint secondOperand, FixedPoint targetPoint) {
    targetPoint.raw = divideRaw(firstOperand, secondOperand);
  }

  private static long subtractRaw(FixedPoint firstOperand, FixedPoint secondOperand) {
    long result;
    boolean firstNegative = isNegative(firstOperand);
    boolean secondNegative = isNegative(secondOperand);
    // Equal signs subtract the magnitudes in an order that yields first minus second: -1 - (-3)
    // computes 3072 - 1024 = 2048, that is 2. Mixed signs add the magnitudes under the first
    // operand's sign, so -1 - 2 gives -3.
    if (firstNegative && secondNegative || !firstNegative && !secondNegative) {
      result = firstNegative ? secondOperand.raw & 1073741823L : firstOperand.raw & 1073741823L;
      result -= firstNegative ? firstOperand.raw & 1073741823L : secondOperand.raw & 1073741823L;
      if (result < 0L) {
        result = -result;
        result |= 1073741824L;
      }
    } else {
      result = firstOperand.raw & 1073741823L;
      result += secondOperand.raw & 1073741823L;
      result |= firstOperand.raw & 1073741824L;
    }

    return result;
  }

  private static long multiplyRaw(FixedPoint leftOperand, FixedPoint rightOperand) {
    // Both magnitudes are below 2^30, so their product fits in a long before the shift drops the
    // extra 10 fraction bits. 1.5 * 2 gives 1536 * 2048 >> 10 = 3072, that is 3, and bits above 29
    // are then discarded.
    long result = (leftOperand.raw & 1073741823L) * (rightOperand.raw & 1073741823L);
    result >>= 10;
    result &= 1073741823L;
    boolean leftNegative = isNegative(leftOperand);
    boolean rightNegative = isNegative(rightOperand);
    // Only a nonzero result with differing signs gets bit 30, so a zero product is never negative.
    if ((leftNegative && !rightNegative || !leftNegative && rightNegative) && result != 0L) {
      result |= 1073741824L;
    }

    return result;
  }

  private static long divideRaw(FixedPoint leftOperand, FixedPoint rightOperand) {
    // A raw zero divisor is replaced by parse("0.001"), whose raw is 1 (1024 / 1000 truncated), so
    // 1 / 0 yields 1024.
    if (rightOperand.raw == 0L) {
      rightOperand = parse("0.001");
    }

    // The dividend is shifted left by 10 first so the quotient keeps its fraction: 3 / 2 gives
    // (3072 << 10) / 2048 = 1536, that is 1.5.
    long result = ((leftOperand.raw & 1073741823L) << 10) / (rightOperand.raw & 1073741823L);
    boolean leftNegative = isNegative(leftOperand);
    boolean rightNegative = isNegative(rightOperand);
    if ((leftNegative && !rightNegative || !leftNegative && rightNegative) && result != 0L) {
      result |= 1073741824L;
    }

    return result;
  }

  public static boolean isNegative(FixedPoint value) {
    return (value.raw >> 30 & 1L) == 1L;
  }

  public final boolean isGreater(FixedPoint other) {
    // Signs are compared first, so ZERO counts as greater than a zero with bit 30 set. For two
    // negatives the larger magnitude is the smaller value, which is why the comparison is
    // reversed.
    if (isNegative(this) && !isNegative(other)) {
      return false;
    } else if (!isNegative(this) && isNegative(other)) {
      return true;
    } else {
      if (isNegative(this)) {
        if (other.raw > this.raw) {
          return true;
        }
      } else if (this.raw > other.raw) {
        return true;
      }

      return false;
    }
  }

  public final boolean isEqual(FixedPoint other) {
    return this.raw == other.raw;
  }

  public final void copyFrom(FixedPoint other) {
    if (other == null) {
      return;
    } else {
      this.raw = other.raw;
    }
  }

  static {
    // HALF, THREE_HALVES and TWO are parsed from text and hold raw 512, 1536 and 2048.
    ZERO = of(0L);
    ONE = of(1L);
    HALF = parse("0.500");
    THREE_HALVES = parse("1.500");
    TWO = parse("2.000");
    MINUS_ONE = of(-1L);
  }
}
