{"status":0,"data":{"name":"Example screen","updateInt":60,
 "updateParams":{"modifiedDate":1765900000,"origChannel":1,"origRegion":1,"origRealm":"example"},
 "views":[{"id":1,"name":"Main","ismain":true,"xres":1280,"yres":720,
  "layers":[
   {"id":10,"xres":1280,"yres":720,"active":true,"items":[
    {"id":100,"type":2,"name":"Blue picture","active":true,"length":8,"media":{"url":"http://127.0.0.1:8089/media/blue.png","name":"blue.png"}},
    {"id":101,"type":3,"name":"Web page","active":true,"length":8,"link":"http://127.0.0.1:8089/media/page.html"},
    {"id":102,"type":8,"name":"Quick note","active":true,"length":8,"objectID":"qn1","fileID":"f1","link":"http://127.0.0.1:8089/media/note.html"},
    {"id":103,"type":2,"name":"Missing picture","active":true,"length":8,"media":{"url":"http://127.0.0.1:8089/media/missing.png","name":"missing.png"}}
   ]},
   {"id":11,"xres":320,"yres":180,"x":940,"y":520,"active":true,"items":[
    {"id":110,"type":27,"name":"Chime","active":true,"length":5,"media":{"url":"http://127.0.0.1:8089/media/chime.wav","name":"chime.wav"}}
   ]}
  ]}]}}
