/*
 * Holds one file server's numeric id and two host names, filled either from explicit constructor
 * values or from a JSON object with the keys fullHostname, hostname and id. The nested enum has
 * two jobs: it maps its three constants to fixed strings, and it parses a parameter object into a
 * map keyed by those constants. JSON errors never escape this type. They print a stack trace, and
 * then either leave fields at their defaults or make the parser return null.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class FileServer {
    public long getId() {
        return mId;
    }

    /**
     * FileServers treats this id as a bit pattern: it ORs ids together and ANDs them with masks.
     */
    private long mId;

    public String getFullHostname() {
        return mFullHostname;
    }

    private String mFullHostname;

    public String getHostname() {
        return mHostname;
    }

    private String mHostname;

    public enum FileServerParamConstants {
        HASH,
        MAC,
        LOCALSTORAGEPREFIX;

        /**
         * Builds a new map on every call, so a caller can change the returned map without
         * affecting later calls.
         */
        public static Map<FileServerParamConstants, String> getAll(){
            Map<FileServerParamConstants, String> result = new HashMap<>();

            result.put(FileServerParamConstants.HASH, "myhash");
            result.put(FileServerParamConstants.MAC, "mymac");
            result.put(FileServerParamConstants.LOCALSTORAGEPREFIX, "localStoragePrefix");

            return result;
        }

        /**
         * Returns null for null input or on a JSONException. Otherwise it returns a map with only
         * the keys that are present, so an object holding none of them gives an empty map rather
         * than null.
         */
        public static HashMap<FileServerParamConstants, String> createFromJSON(JSONObjectEx jFileServersParams){
            HashMap<FileServerParamConstants, String> result = null;

            if(jFileServersParams == null){
                return  result;
            }

            try
            {
                result  = new HashMap<>();
                // Each key is checked with has before getString, so an absent key is skipped
                // instead of raising a JSONException.
                String key = "hash";
                if(jFileServersParams.has(key))
                {
                    result.put(FileServerParamConstants.HASH, jFileServersParams.getString(key));
                }
                key = "mac";
                if(jFileServersParams.has(key))
                {
                    result.put(FileServerParamConstants.MAC, jFileServersParams.getString(key));
                }
                key = "localStoragePrefix";
                if(jFileServersParams.has(key))
                {
                    result.put(FileServerParamConstants.LOCALSTORAGEPREFIX, jFileServersParams.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return result;
        }
    }

    public FileServer() {
    }

    public FileServer(String fullHostname, String hostname, int id) {
        this();
        this.mFullHostname = fullHostname;
        this.mHostname = hostname;
        // The int id is widened to the long field, so only ids that fit in an int can be set this
        // way.
        this.mId = id;
    }

    public void onDataJSON(JSONObjectEx json)
    {

        // All three reads share one try, so a failure stops the later assignments. For example, a
        // missing "hostname" leaves mFullHostname updated but mHostname and mId unchanged.
        try {
            this.mFullHostname = json.getString("fullHostname");
            this.mHostname = json.getString("hostname");
            this.mId = json.getLong("id");
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to onDataJSON, which can also be called later to refresh the same instance.
     */
    public FileServer(JSONObjectEx json) {
        this();
        onDataJSON(json);
    }
}
