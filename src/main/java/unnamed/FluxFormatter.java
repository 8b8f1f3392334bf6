package unnamed;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats flux and statistic values for the console.
 */
public class FluxFormatter
{

	/**
	 * Returns value with at most digits decimals, trailing zeros dropped and a dot as decimal
	 * separator: format(0.0156250, 10) gives "0.015625", format(1024.5, 10) gives "1024.5".
	 */
	public static String format(double value, int digits)
	{
		DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		f.setMaximumFractionDigits(digits);
		f.setGroupingUsed(false);
		return f.format(value);
	}
}
