{"status":0,"data":{"key":"EX4MPL","validTo":2000000000}}
