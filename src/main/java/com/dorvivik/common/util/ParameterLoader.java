/*
 * Reads string, bool and integer resources looked up by name at runtime, returning null, false or
 * the caller's default when the context is null or no resource of that name and type exists in the
 * app's package.
 */
package com.dorvivik.common.util;

import android.content.Context;

public class ParameterLoader {
	private static int getResourceIdForType(Context ctx, String key, String type){
		final int id;
		if(ctx == null){
			id = 0;
		}
		else{
			// getIdentifier returns 0 when nothing matches, which is why the getters treat 0 as
			// missing.
			id = ctx.getResources().getIdentifier(key, type,  ctx.getPackageName());
		}
		
		return id;
		
	}
	
	public static String getString(Context ctx, String key){
		String toReturn = null;
		final int id = getResourceIdForType(ctx, key, "string");
		if(id != 0){
			toReturn = ctx.getString(id);
		}
		return toReturn;
	}
	
	public static boolean getBoolean(Context ctx, String key){
		boolean toReturn = false;
		final int id = getResourceIdForType(ctx, key, "bool");
		if(id != 0){
			toReturn = "true".equalsIgnoreCase(ctx.getString(id));
		}
		return toReturn;
	}
	
	public static int getInt(Context ctx, String key, int defaultVal)
	{
		int toReturn = defaultVal;
		final int id = getResourceIdForType(ctx, key, "integer");
		if( id != 0)
		{
			try
			{
				toReturn = Integer.parseInt(ctx.getString(id));
			}
			catch(NumberFormatException e)
			{
				Log.w(ParameterLoader.class,
						"NumberFormatException parsing "+ctx.getString(id));
			}
		}
		
		return toReturn;
	}
}
