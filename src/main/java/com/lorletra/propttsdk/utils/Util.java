/*
 * Static helpers for an Android app. They cover hex dumps to the log, generated user names, and
 * network type, operator and country lookups through the telephony and connectivity services. They
 * also compare dotted version strings, check the installer package, and produce MD5 and SHA-512
 * hex digests. The methods share no state.
 */
package com.lorletra.propttsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class Util {


	/**
	 * Maps 0 to 15 to an uppercase hex digit; any other value gives an empty string, so callers
	 * mask to 4 bits.
	 */
	private static String hexDigit(int v)  
	{  
		String ret_str = "";
		if( v == 0 ) 			ret_str = "0";
		else if( v ==1 ) 		ret_str = "1";
		else if( v ==2 ) 		ret_str = "2";
		else if( v ==3 ) 		ret_str = "3";
		else if( v ==4 ) 		ret_str = "4";
		else if( v ==5 ) 		ret_str = "5";
		else if( v ==6 ) 		ret_str = "6";
		else if( v ==7 ) 		ret_str = "7";
		else if( v ==8 ) 		ret_str = "8";
		else if( v ==9 ) 		ret_str = "9";
		else if( v ==10 ) 		ret_str = "A";
		else if( v ==11 ) 		ret_str = "B";
		else if( v ==12 ) 		ret_str = "C";
		else if( v ==13 ) 		ret_str = "D";
		else if( v ==14 ) 		ret_str = "E";
		else if( v ==15 ) 		ret_str = "F";
		return ret_str;
	}  
	
	/**
	 * Logs len bytes starting at off as hex pairs, 16 per line, and then logs whatever remains.
	 * When len is a multiple of 16, that last line is empty.
	 */
	public static void dump(byte[] buf, int off, int len) {
		
		int i =0;
		StringBuilder sb = new StringBuilder();
		
		DLog.log("DUMP_START : ===========================================");
		
		for( i = off  ; i < len + off ; i++) {
			// The shift sign-extends negative bytes, and the mask keeps only the high nibble. Byte
			// 0xA7 gives 10 and 7, written as "A7".
			sb = sb.append( hexDigit((buf[i]>>4)&0x0F )) .append( hexDigit(buf[i]&0x0F)).append( " ");
			if( (((i+1)-off) % 16 )== 0 ) {
							
		    	DLog.log(sb.toString());
		    	sb = new StringBuilder();
			}
		}
		DLog.log(sb.toString());
		DLog.log("DUMP_END : =============================================");
	}

	/**
	 * Builds "A-", then day of month + 30, then the zero-based MONTH + 20, then "-" and a random 0
	 * to 9999. Day 5 with MONTH 2 gives, for example, "A-3522-417". The numbers are not padded.
	 */
	public static String generateUserName() {		
		StringBuffer sb = new StringBuffer();

		sb.append("A-");
		
		Calendar calendar = Calendar.getInstance();
		sb.append(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH) + 30));
		sb.append(Integer.toString(calendar.get(Calendar.MONTH) + 20));
		sb.append("-" + Integer.toString( (new Random()).nextInt(10000) ));
		
		return sb.toString();
	}
	
	public static String getNetworkOperatorName(android.content.Context context) {
		String operatorName = "";
		TelephonyManager tm = (TelephonyManager)context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		
		operatorName = tm.getNetworkOperatorName();
		
		return operatorName;
	}
	
	/**
	 * Checks availability rather than connection, in this order: Wi-Fi, then mobile, then WiMAX.
	 * In the mobile case, the active network's subtype decides between "4G" for LTE and "3G" for
	 * anything else. A null active network gives "ETC".
	 */
	public static String getNetworkType(android.content.Context context) {
	    
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	    
	    String strNetworkType = "";

	    NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo netInfoWiMax = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	    NetworkInfo netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    
	    if( netInfoWifi != null && netInfoWifi.isAvailable()) {
	        strNetworkType = "WIFI";
	    }
	    else if( netInfoMobile != null && netInfoMobile.isAvailable() ) {
	        // Network supported by the current mobile
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        
	        if( netInfo != null ) {
	        	if( netInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
	        		strNetworkType = "4G";
	        	}
	        	else {
	        		strNetworkType = "3G";
	        	}
	        }
	        else {
	        	strNetworkType = "ETC";
	        }
	    }
	    else if( netInfoWiMax != null && netInfoWiMax.isAvailable() ) {
	    	strNetworkType = "4G";
	    }
	    else {
	    	strNetworkType = "ETC";
	    }
	    

		return strNetworkType;
	}
	
	/**
	 * Returns the SIM country ISO when it has two letters. Otherwise, for non-CDMA phones, it
	 * tries the network country ISO. Results are lower-cased with Locale.US, and the method
	 * returns "" when neither applies or on any exception.
	 */
	public static String getUserCountry(android.content.Context context) {
		try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
        	
        }
        return "";
    }

	/**
	 * Compares the dot-separated parts numerically, and missing parts count as 0. "1.2" vs "1.2.0"
	 * gives 0, and "1.10" vs "1.9" gives 1. A non-numeric part throws NumberFormatException.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] tokens1 = version1.split("\\.");
		String[] tokens2 = version2.split("\\.");
		
		int length = Math.max(tokens1.length, tokens2.length);
		int result = 0;
		
		for( int i=0 ; i<length ; i++ ) {
			Integer token1 = i<tokens1.length ? Integer.parseInt(tokens1[i]) : 0 ;
			Integer token2 = i<tokens2.length ? Integer.parseInt(tokens2[i]) : 0 ;
			result = token1.compareTo(token2);
			
			if( result != 0 )
				break;
		}
		
		return result;
	}
	
	/**
	 * True only when the installer name is non-empty and is not one of the three listed packages.
	 * A null installer makes equals throw, which is caught, so the method returns false.
	 */
	public static boolean isStoreVersion(android.content.Context context) {
		try {

			String marketName = "";

			try {
				String mainPackCheckString = context.getPackageManager()
						.getInstallerPackageName(context.getPackageName());

				if (mainPackCheckString.equals("com.google.android.packageinstaller"))
					marketName = "std_inst";
				else if (mainPackCheckString.equals("com.android.fileexplorer"))
					marketName = "amazon_kindle";
				else if (mainPackCheckString.equals("com.android.providers.media"))
					marketName = "androidrus_file";
				else if (!TextUtils.isEmpty(mainPackCheckString))
					marketName = "google";
				else
					marketName = "none";

			} catch (Throwable e) {
			}

			return marketName.equals("google");
		}
		catch(Throwable e){
			return false;
		}
		

	}

	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        //  MessageDigest 인스턴스 생성
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        // getBytes uses the platform default charset, so non-ASCII input hashes differently
	        // across charsets.
	        digest.update(s.getBytes());
	        //  md5 hash 값을 계산
	        byte messageDigest[] = digest.digest();
	         
	        //  해쉬값을 16진수 문자열로 변환
	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            // Pads each byte to two lowercase digits: 0x0A becomes "0a", giving 32 characters
	            // in all.
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}


	public final static String sha512(final String text) {
		try {
			final StringBuffer sb = new StringBuffer();
			// 해시 알고리즘은 SHA-512 사용
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-512");
			// Uses the default charset, as md5 does, and the result is 128 lowercase hex
			// characters.
			md.update(text.getBytes());
			final byte[] msgStr = md.digest();
			for (int i = 0; i < msgStr.length; i++) {
				String tmpEncTxt = Integer.toHexString((int) msgStr[i] & 0x00FF);
				while (tmpEncTxt.length() < 2) {
					tmpEncTxt = "0" + tmpEncTxt;
				}
				sb.append(tmpEncTxt.substring(tmpEncTxt.length() - 2));
			}
			return sb.toString();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
