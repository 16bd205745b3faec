package org.me.core;

import android.graphics.Point;

import java.math.BigDecimal;

/**
 * The MathUtils class, holds a small Math utils used in the application.
 */
public class MathUtils {
	/** The  kelvin. */
	public static double KELVIN = 273.15;	      
    
    /** The constant sea level pressure in hPa. */
    public static double p0 = 1013.25;      
    
    /** The constant lapse rate in K/m. */
    public static double L = 0.0065;      
    
    /** The constant specific heat in J/(Kg.K). */
    public static double cp = 1007;      
    
    /** The constant Sea Level Temperature in K. */
    public static double T0 = 288.15;      
    
    /** The constant is earth gravity acceleration in m/s^2. */
    public static double g = 9.80665;      
    
    /** The constant molar mass of a dry air in Kg/Mol */
    public static double M =  0.0289644;      
    
    /** The universal gas constant (for air) in Nm/(Mol.K) */
    public static double R = 8.31447;      
    
	/**
	 * Return the covariance of two samples of data.
	 *
	 * @param xArray the X samples.
	 * @param avgX mean of the X samples.
	 * @param yArray the Y samples.
	 * @param avgY mean of the Y samples.
	 * @return the covariance of two samples of data.
	 */
	public static double covariance(float[] xArray, double avgX, float[] yArray, double avgY) {
		double cvar = 0;
		int n = yArray.length;

		for (int i = 0; i < n; i++) {
			double xi = xArray[i];
			double yi = yArray[i];
			cvar += ((xi - avgX) * (yi - avgY));
		}
		// Sample covariance divides by n - 1, so a single sample divides by zero. n comes from
		// yArray, so xArray must be at least as long.
		return cvar / (n - 1);
	}

	/**
	 * Mean of sample data.
	 *
	 * @param inputData the sample.
	 * @return the mean of the sample.
	 */
	public static double mean(float[] inputData) {
		double mean = 0;
		int n = inputData.length;
		for (int i = 0; i < n; i++) {
			mean += inputData[i];
		}
		// An empty array gives 0 / 0, which is NaN.
		return mean / n;
	}

	/**
	 * Return the variance of a sample data.
	 *
	 * @param inputData the sample data.
	 * @param avg the mean of the sample data.
	 * @return the variance.
	 */
	public static double variance(float[] inputData, double avg) {
		double sqrSum = 0;
		int n = inputData.length;
		for (int i = 0; i < n; i++) {
			sqrSum += Math.pow((inputData[i] - avg), 2);
		}
		// Sample variance divides by n - 1, so one element divides by zero.
		return sqrSum / (n - 1);
	}
	
	/**
	 * Rounds the input value to .00 cent.
	 *
	 * @param inputVal the input val
	 * @return the float
	 */
	public static float round(float inputVal) {
		// Example: 3.14159 becomes 314, then 3.14. Math.round(float) returns an int, so inputs
		// above about 21,474,836 clamp to Integer.MAX_VALUE / 100.
		return (float) Math.round(inputVal * 100) / 100;
	}
	
	/**
	 * Rounds a double number by the number of decimal places, the behavior for rounding is set to HALF_UP.
	 *
	 * @param num the double variable to round.
	 * @param decimalPlaces the decimal places for rounding.
	 * @return the rounded double.
	 */
	public static double round(double num, int decimalPlaces) {
		return round(num, decimalPlaces, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Returns the Double value that is the closest modified number by the decimal place.
	 * Infinity is returned as is, other values that can't be converted give NaN.
	 *
	 * @param num the num
	 * @param decimalPlaces the decimal places
	 * @param roundingMethod the rounding method.
	 * @return the rounded double
	 * @see BigDecimal#ROUND_DOWN
	 * @see BigDecimal#ROUND_UP
	 * @see BigDecimal#ROUND_HALF_DOWN
	 * @see BigDecimal#ROUND_HALF_EVEN
	 * @see BigDecimal#ROUND_HALF_UP
	 */
	public static double round(double num, int decimalPlaces, int roundingMethod) {
		try {
			// Going through Double.toString rounds the printed decimal, not the exact binary
			// value: 2.675 at two places gives 2.68, not 2.67.
			BigDecimal dec = new BigDecimal(Double.toString(num));
			dec = dec.setScale(decimalPlaces, roundingMethod);
			return dec.doubleValue();
		} catch (NumberFormatException e) {
			// NaN and the infinities make BigDecimal throw, so infinity is passed back unchanged
			// and NaN stays NaN.
			if (!Double.isInfinite(num))
				return Double.NaN;
			else
				return num;
		}
	}

	/**
	 * Return angle between two points seen from the origin.
	 *
	 * @param accelA the first point.
	 * @param accelB the second point.
	 * @return the angle in degrees.
	 */
	public static float getAngle(Point accelA, Point accelB) {
		// The difference is not normalised and lies between -360 and 360. A=(1,0), B=(0,1) gives
		// 90, and swapping them gives -90.
		return (float) (Math.toDegrees(Math.atan2(accelB.y, accelB.x)
				- Math.atan2(accelA.y, accelA.x)));
	}

	/**
	 * get the atmospheric pressure of specific altetude.
	 *
	 * @param altetude the altetude in meters.
	 * @param temperature the temperature in K.
	 * @param base the base pressure.
	 * @return the calculated pressure, in the unit of base.
	 */
	public static float getPressure(float altetude, float temperature, float base) {
		// The exponent gM/(RL) is about 5.2559. Example: 1000 m at 288.15 K over 1013.25 gives
		// about 898.7.
		return (float) (base * Math.pow(1 - ((L * altetude) / temperature), (g * M) / (R * L)));
	}

	/**
	 * Get the pressure of specific altetude, by the formula, P2 = P1 * (1 - (0.0065 * H1) / T1) ^ ((g*M) / (R*0.0065)).
	 *
	 * @param altetude the altetude in meters.
	 * @return the pressure in hPa
	 */
	public static float getPressure(float altetude) {
		return getPressure(altetude, (float) T0, (float) p0);
	}

	/**
	 * Get the altetude from pressure, by the formula H2 = (T1 / 0.0065) * [1 - (P1 / P2) ^ ((R * 0.0065) / (g*M))].
	 *
	 * @param pressure the pressure, in the unit of base.
	 * @param temperature the temperature in K.
	 * @param base the base pressure.
	 * @return the altetude in meters.
	 */
	public static float getAltetude(float pressure, float temperature, float base) {
		// A zero pressure would give T/L, about 44330 m, and a negative one NaN, so both return 0.
		if (pressure <= 0)
			return 0;

		// The exponent RL/(gM) is about 0.1903. Example: 898.7 hPa over 1013.25 at 288.15 K gives
		// about 1000 m.
		return (float) ((temperature / L) * (1 - Math.pow(pressure / base, (R * L) / (g * M))));
	}

	/**
	 * Get the altetude from pressure by the formula H2 = (T1 / 0.0065) * [1 - (P1 / P2) ^ ((R * 0.0065) / (g*M))].
	 *
	 * @param pressure the pressure in hPa.
	 * @return the altetude in meters.
	 */
	public static float getAltetude(float pressure) {
		return getAltetude(pressure, (float) T0, (float) p0);
	}

	/**
	 * Get the Temperature in celicus of temperature in Kelvin.
	 *
	 * @param temperatureInKelvin the temperature in Kelvin.
	 * @return the temperature in celicus.
	 */
	public static float kelvinToCelcius(float temperatureInKelvin) {
		return (float) (temperatureInKelvin - KELVIN);
	}

	/**
	 * Get the Temperature in fahrenheit of temperature in Kelvin.
	 *
	 * @param temperatureInKelvin the temperature in Kelvin.
	 * @return the temperature in fahrenheit .
	 */
	public static float kelvinToFahrenheit(float temperatureInKelvin) {
		// Example: 300 K gives 26.85 °C and 80.33 °F.
		return (float) (((temperatureInKelvin - KELVIN) * 1.8f) + 32);
	}
}
