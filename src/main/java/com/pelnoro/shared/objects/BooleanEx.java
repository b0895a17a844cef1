/*
 * Converts Boolean and String values into primitive booleans leniently and compares Boolean
 * values, with false ordered before true.
 */
package com.pelnoro.shared.objects;

import org.apache.commons.lang3.StringUtils;

public class BooleanEx 
{
    public static boolean valueOf(Boolean value) 
    {
        return value != null ? value.booleanValue() : false;
    }

    /**
     * "true", "yes" (any case) and "1" give true, while "false", "no" and "0" give false. Other
     * all-digit strings are true when IntegerEx.valueOf gives more than zero, e.g. "42". Anything
     * else, including null, goes to Boolean.parseBoolean and is false. An exception also gives
     * false.
     */
    public static boolean valueOf(String value)
    {
    	try
    	{
	        if ("true".equalsIgnoreCase(value)) {
	            return true;
	        }else if ("yes".equalsIgnoreCase(value)) {
	            return true;
	        }else if ("1".equals(value)) {
	            return true;
	        }else if ("false".equalsIgnoreCase(value)) {
	            return false;
	        }else if ("no".equalsIgnoreCase(value)) {
	            return false;
	        }else if ("0".equals(value)) {
	            return false;
	        } else {
	        	if(StringUtils.isNumeric(value)){
	        		return IntegerEx.valueOf(value) > 0;
	        	}else{
	        		return Boolean.parseBoolean(value);
	        	}
	        }
    	}catch(Exception e)
    	{
    		return false;
    	}
    }
    
    public static int compare(Boolean object1, Boolean object2)
    {
    	// Unboxes both arguments, so a null argument throws NullPointerException. equals screens
    	// out nulls first.
    	return LongEx.compare(object1 ? 1L : 0L, object2 ?  1L : 0L);
    }

    public static boolean equals(Boolean object1, Boolean object2)
    {	
		if(object1 == null ^ object2 == null)
			return false;		
		if(object1 == null)
			return true;
    	
    	return compare(object1, object2) == 0;    	
    }
}
