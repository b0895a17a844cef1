#status 201
{"status":0}
