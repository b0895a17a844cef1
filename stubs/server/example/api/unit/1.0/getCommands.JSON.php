{"success":true,"data":{"commandList":[]}}
