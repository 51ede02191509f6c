/*
 * Builds and reads HS256-signed JWTs that carry one string claim, named by the subject argument,
 * plus an expiry date. Both public encode overloads work out an expiry date and hand off to the
 * private builder. decode checks the signature with the same key and returns that claim as a
 * string.
 */
package com.melvavio.sso.utils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JWTUtils {
	protected final Log logger = LogFactory.getLog(getClass());
	
	public static void main(String[] args) {
	}
	
	/**
	 * @param time 过期时长 单位：秒
	 */
	public static String encode(String subject,String sekey, String jsonInfo,int time){
		// Expiry is now plus time seconds, e.g. time 1000 gives a token valid for 16 minutes 40
		// seconds.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, time);
		return encode(subject,sekey,jsonInfo,calendar.getTime());
	}

	public static String encode(String subject,String sekey, String jsonInfo){
		Date newDate = null;
	    try {
	    	// A fixed far-future expiry keeps these tokens usable with no practical time limit.
	    	newDate = new SimpleDateFormat("yyyy-MM-dd").parse("9999-01-01");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return encode(subject,sekey,jsonInfo,newDate);
	}

	private static String encode(String subject,String sekey, String jsonInfo, Date endDate){
		// subject becomes the claim name, not the standard "sub" field.
		return Jwts.builder()
				.claim(subject, jsonInfo)
				.setExpiration(endDate)
		        .signWith(SignatureAlgorithm.HS256, sekey)
		        .compact();
	}
	
	public static String decode(String subject,String sekey, String token){
		Claims claims = Jwts.parser()
		         .setSigningKey(sekey)
		         .parseClaimsJws(token)
		         .getBody();
		
		// A missing claim makes get return null, so toString throws NullPointerException.
		return claims.get(subject).toString();
	}
}
