<#-- Trying a service that runs its flow per call (MineAsyncServeController.testDialog): the call goes through
     the platform's web interface /webapi/minews/execute/{service id} with a granted client code; its run is
     followed with /webapi/minews/status/{service id}. The request string is base64("client#code#milliseconds"). -->
<#import "/common/layout.ftl" as layout>
<@layout.page title="服务测试">
<h3>${(service.name)!}</h3>
<form id="call">
<label>客户端 <select id="client"><#list tokens as t><option value="${t.clientCode!}" data-sk="${t.skCode!}">${t.clientCode!}</option></#list></select></label>
<button type="button" id="execute">执行</button> <button type="button" id="status">状态</button>
</form>
<pre id="result"></pre>
<script>
(function () {
  var eid = '';
  function requestId() {
    var o = document.getElementById('client').selectedOptions[0];
    return o ? btoa(o.value + '#' + o.getAttribute('data-sk') + '#' + Date.now()) : '';
  }
  function call(method) {
    return fetch(contextPath + '/webapi/minews/' + method + '/${(service.id)!}', {method: 'POST', credentials: 'same-origin',
        body: new URLSearchParams({requestId: requestId(), eid: eid})}).then(function (r) { return r.json(); }).then(function (r) {
      if (r.eid) eid = r.eid;
      document.getElementById('result').textContent = JSON.stringify(r, null, 2);
    });
  }
  document.getElementById('execute').onclick = function () { call('execute'); };
  document.getElementById('status').onclick = function () { call('status'); };
})();
</script>
</@layout.page>
