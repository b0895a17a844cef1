{"status":0,"data":{"key":"EX4MPL","validTo":4102444800}}
