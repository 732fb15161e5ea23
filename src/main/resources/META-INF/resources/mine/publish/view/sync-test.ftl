<#-- Trying an online service (MineSyncServeController.testDialog): a row of values for the service's columns,
     sent with a granted client code to /mine/sync/example/{id}. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="服务测试">
<@admin.script/>
<h3>${(service.name)!} <small>${(service.serviceHost)!}:${(service.servicePort)!}</small></h3>
<form id="row">
<input type="hidden" name="sync-test-data-name" value="${name!}">
<label>客户端 <select name="sync-test-data-clientcode"><#list tokens as t><option value="${t.clientCode!}">${t.clientCode!}</option></#list></select></label>
<label>调用码 <input name="sync-test-data-skcode" value="${(token.skCode)!}"></label>
<label>服务地址 <input name="serviceAddress" placeholder="host:port"></label><br>
<#list columns as c><label>${c.label!c.name} <input name="${c.name}"></label> </#list>
<button type="button" id="send">调用</button>
</form>
<pre id="result"></pre>
<script>
document.getElementById('send').onclick = function () {
  post('/mine/sync/example/${(service.id)!}', form('row')).then(function (r) {
    document.getElementById('result').textContent = JSON.stringify(r, null, 2);
  });
};
</script>
</@layout.page>
