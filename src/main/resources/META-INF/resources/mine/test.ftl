<#-- Try page of the mining-flow service API (TempoMinePublishServiceApiController /webapi/minews/asynctest,
     /synctest): the request id is made here from a client code and its call code, then
     /webapi/minews/{method}/{serviceId} is called (execute with params, status and kill with eid). -->
<!DOCTYPE html>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>minews</title></head>
<body>
<form id="f">
<label>method <select name="method"><option>execute</option><option>status</option><option>kill</option></select></label>
<label>serviceId <input name="serviceId"></label><br>
<label>client code <input name="client"></label>
<label>call code <input name="sk"></label><br>
<label>eid <input name="eid"></label>
<label>params <input name="params" value="{}"></label>
<button type="button" id="call">call</button>
</form>
<pre id="out"></pre>
<script>
document.getElementById('call').onclick = function () {
  var f = document.getElementById('f');
  var body = new URLSearchParams({requestId: btoa(f.client.value + '#' + f.sk.value + '#' + Date.now()),
      eid: f.eid.value, params: f.params.value});
  fetch('${springMacroRequestContext.contextPath}/webapi/minews/' + f.method.value + '/' + encodeURIComponent(f.serviceId.value),
      {method: 'POST', body: body})
    .then(function (r) { return r.text(); })
    .then(function (t) { document.getElementById('out').textContent = t; });
};
</script>
</body>
</html>
