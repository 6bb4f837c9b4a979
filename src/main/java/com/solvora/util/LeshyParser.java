/*
 * Parses a JSON object whose userinfo array lists friend profiles and writes each one into
 * tb_friend_profiles. A profile is updated in the row whose user_profile_number matches its
 * username when isProfileSynced reports it, and is inserted otherwise. All writes share one
 * DBHelper transaction.
 */
package com.solvora.util;

import android.content.ContentValues;

import com.solvora.db.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeshyParser {

	public static void parseUserInfoResult(String content){
		DBHelper dbHelper = DBHelper.getInstance();
		String id, number, name, picture, user_status;
		try{
			JSONObject jObj = new JSONObject(content);
			JSONArray jArray = jObj.optJSONArray("userinfo");
			dbHelper.beginTransaction();
			for(int i=0;i<jArray.length();i++){
				JSONObject jRoot = jArray.getJSONObject(i);
				id = jRoot.optString("id");
				number = jRoot.optString("username");
				name = jRoot.optString("name");
				picture = jRoot.optString("picture");
				jRoot.optString("handle");
				user_status = jRoot.optString("user_status");
					
				// A missing, empty or literal "null" name falls back to the username.
				if(name==null || name.equals("null") || name.length()==0)
					name = number;
					
				if(picture==null || picture.equals("null"))
					picture = "";
							
				ContentValues v = new ContentValues();
				v.put("user_id", id);
				v.put("user_name", name);
				v.put("user_image", picture);
				v.put("user_profile_number", number);
				v.put("user_status", user_status);

				if(dbHelper.isProfileSynced(number)){
					long rowsAffected = dbHelper.updateInDB("tb_friend_profiles", 
							v, "user_profile_number", number);
					if(rowsAffected==1)
						Logger.i("profile updated:"+number);
				}
				else{
					long rowId = dbHelper.insertInDB("tb_friend_profiles", v);
					if(rowId>0)
						Logger.i("profile added:"+number);
				}					
			}
			// Reached only after every row is written; an exception skips it and goes straight to
			// endTransaction in finally.
			dbHelper.setTransaction();
		}catch(Exception e){e.printStackTrace();}
		finally{
			dbHelper.endTransaction();
		}
	}
}
