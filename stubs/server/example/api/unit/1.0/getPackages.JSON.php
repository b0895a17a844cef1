{"status":0,"data":[]}
