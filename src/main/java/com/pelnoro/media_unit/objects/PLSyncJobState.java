package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLServerStatusConstants;

import org.json.JSONObject;

class PLSyncJobState {

    public PLServerStatusConstants status;
    public boolean isFirstRun;
    public boolean isWaitingForServerMetaJobs;
    public boolean isWaitingForServerJobs;
    public boolean isWaitingForServerFileJobs;
    public boolean isAnyInvalid;

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try { result.put("status", this.status); } catch (Exception ex) { }

        // The flags are serialised only for ERR_AUTH_LOGIN.
        if (isDataEmpty(this.status)) {
            try { result.put("isAnyInvalid", this.isAnyInvalid); } catch (Exception ex) { }
            try { result.put("isWaitingForServerMetaJobs", this.isWaitingForServerMetaJobs); } catch (Exception ex) { }
            try { result.put("isWaitingForServerJobs", this.isWaitingForServerJobs); } catch (Exception ex) { }
            try { result.put("isWaitingForServerFileJobs", this.isWaitingForServerFileJobs); } catch (Exception ex) { }
        }

        return result;
    }

    private static boolean isDataEmpty(PLServerStatusConstants status) {
        return status == PLServerStatusConstants.ERR_AUTH_LOGIN;
    }

    public static boolean isEmpty(PLSyncJobState state) {
        // A null state is never treated as empty.
        return state != null && state.isEmpty();
    }
    /**
     * With a status, empty means ERR_AUTH_LOGIN. Without one, empty means no invalid or waiting
     * flag is set and it is not the first run.
     */
    private boolean isEmpty() {
         if (this.status != null) {
             return isDataEmpty(this.status);
         } else {
             if (this.isAnyInvalid)
                 return false;

             if (this.isWaitingForServerMetaJobs)
                 return false;

             if (this.isWaitingForServerFileJobs)
                 return false;

             if (this.isWaitingForServerJobs)
                 return  false;

             return !this.isFirstRun;
         }
    }
}
