/*
 * Turns raw numbers into display strings: coordinates as degrees, minutes and seconds, speeds from
 * metres per second, distances from metres, and bearings with a degree sign.
 */
package com.privovik.gpsnotes.utils;

import java.text.DecimalFormat;

public class Calculations
{
	/**
	 * Any Type other than "Lat" is treated as longitude. For example, -33.8675 as Lat gives S, 33,
	 * 12 minutes from 2032.05 mod 60, and 3 seconds from 121923 mod 60, so "S 33° 12' 03''".
	 */
	public String convertToDMS(double Coord, String Type) {
		final String sign;
		final DecimalFormat dfdeg;
		if (Type.equalsIgnoreCase("Lat")) {
			sign = (Coord < 0) ? "S" : "N";
			dfdeg = new DecimalFormat("00");
		} else {
			sign = (Coord < 0) ? "W" : "E";
			dfdeg = new DecimalFormat("000");
		}
	
		final DecimalFormat dfmin = new DecimalFormat("00");
		final DecimalFormat dfsec = new DecimalFormat("00.###");
		double modCoord = Math.abs(Coord);
		final String deg = dfdeg.format(Math.floor(modCoord));
		final String minutes = dfmin.format(Math.floor((modCoord*60)%60));
		final String seconds = dfsec.format(((modCoord * 3600) % 60));
		return new StringBuilder(sign).append(" ")
				.append(deg).append("° ").append(minutes).append("' ")
				.append(seconds).append("''").toString();
	}

	public String convertMPStoKPH(double v) {
		DecimalFormat dfv = new DecimalFormat("##0");
		return dfv.format(v * 3.6);
	}

	/**
	 * For example, 100 m with system 1 formats 328.08 as "328"; values other than 1 leave metres.
	 */
	public String distanceToSystem(double d, int system) {
		DecimalFormat dfv = new DecimalFormat("##0");
		double returnD = d;
		if(system == 1){
			//convert to feet
			returnD = d * 3.280839895;
		}else if(system == 2){
			//meters
			returnD = d * 1d;
		}
		return dfv.format(returnD);
	}
	
	/**
	 * Any system other than 1 or 2 returns an empty string. For example, 10 m/s is 36 km/h, or
	 * 22.356, shown as "22" in miles per hour.
	 */
	public String speedToSystem(double v,int system) {
		String strV = "";
		double vMetric = v * 3.6;
		double vImperial = 0.621 * vMetric;
		DecimalFormat dfv = new DecimalFormat("##0");
		if(system == 1){
			//convert to MPH
			strV = dfv.format(vImperial);
		}else if(system == 2){
			strV = dfv.format(vMetric);
		}
		return strV;
	}
	
	public String formatBearing(double b) {
		DecimalFormat dfb = new DecimalFormat("##0");
		return new StringBuilder(dfb.format(b)).append("°").toString();
	}
}
