{"status":0,"data":{"name":"Example screen","updateInt":60,"experimentalOptions":{"dpms":"soft"},
 "updateParams":{"modifiedDate":1765900000,"origChannel":1,"origRegion":1,"origRealm":"example"},
 "DPMSSchedules":[{"timeFrom":"00:00","timeTo":"12:01"},{"timeFrom":"12:03","timeTo":"23:59"}],
 "libraryFiles":[
  {"fileName":"ippappLib_note.js","link":"http://127.0.0.1:8089/media/note.js?kind=js","size":1,"servers":0,"useFileserver":false},
  {"fileName":"ippappLib_note.css","link":"http://127.0.0.1:8089/media/note.css?kind=css","size":1,"servers":0,"useFileserver":false}],
 "views":[{"id":1,"name":"Main","ismain":true,"xres":1280,"yres":720,"rotation":"normal",
  "layers":[
   {"id":10,"name":"Main layer","xpos":0,"ypos":0,"xres":1280,"yres":720,"order":0,"items":[
    {"id":100,"type":2,"name":"Blue picture","active":true,"length":8,
     "media":{"url":"http://127.0.0.1:8089/media/blue.png","name":"m100"}},
    {"id":101,"type":3,"name":"Web page","active":true,"length":8,"link":"http://127.0.0.1:8089/media/page.html"},
    {"id":102,"type":14,"name":"Quick note","active":true,"length":8,"download":true,"objectID":"qn1","fileID":"f1",
     "media":{"url":"http://127.0.0.1:8089/media/note.html","name":"m102"}},
    {"id":103,"type":2,"name":"Missing picture","active":true,"length":8,
     "media":{"url":"http://127.0.0.1:8089/media/missing.png","name":"m103"}},
    {"id":104,"type":2,"name":"Noon picture","active":true,"length":8,"experimentalOptions":{"trigger":"!schedule"},
     "schedules":[{"timeFrom":"12:00","timeTo":"12:00"}],
     "media":{"url":"http://127.0.0.1:8089/media/orange.png","name":"m104"}},
    {"id":105,"type":1,"name":"Green video","active":true,"length":4,
     "media":{"url":"http://127.0.0.1:8089/media/green.mp4","name":"m105"}},
    {"id":106,"type":25,"name":"Green stream","active":true,"length":8,"link":"http://127.0.0.1:8089/media/hls/green.m3u8"}
   ]},
   {"id":11,"name":"Sound layer","xpos":960,"ypos":540,"xres":320,"yres":180,"order":1,"sound":true,"items":[
    {"id":110,"type":27,"name":"Silence","active":true,"length":5,
     "media":{"url":"http://127.0.0.1:8089/media/silence.mp3","name":"m110"}}
   ]}
  ]}]}}
