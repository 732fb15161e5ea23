<#-- System cache (SysCacheConfigController): local cache or Redis, its servers and pool, test the connection, save;
     the choice applies from the next start. Server passwords go DES-encoded (des.js, keys a1 b1 C1). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.cache>
<@layout.page title=text.title>
<@admin.script/>
<script src="${springMacroRequestContext.contextPath}/js/des.js"></script>
<h3>${text.title}</h3>
<form id="config">
<fieldset><legend>缓存</legend>
<label>类型 <select name="SYS_CACHE_SERVER"><option value="ehcache">本地缓存</option><option value="redis">Redis</option></select></label>
</fieldset>
<fieldset><legend>Redis</legend>
<label>部署方式 <select name="SYS_CACHE_REDIS_DEPLOY"><option value="stand-alone">单机</option><option value="cluster">集群</option><option value="shard-cluster">分片集群</option></select></label>
<label>最大连接数 <input name="SYS_CACHE_REDIS_POOL_MAX_ACTIVE" value="50" size="5"></label>
<label>最大空闲连接数 <input name="SYS_CACHE_REDIS_POOL_MAX_IDLE" value="30" size="5"></label>
<label>最大等待(毫秒) <input name="SYS_CACHE_REDIS_POOL_MAX_WAIT" value="1800" size="6"></label>
<label>借用时验证 <select name="SYS_CACHE_REDIS_POOL_TEST_ON_BORROW"><option value="false">否</option><option value="true">是</option></select></label>
<table id="hosts"><thead><tr><th>地址</th><th>端口</th><th>密码</th></tr></thead><tbody></tbody></table>
<button type="button" id="addHost">添加服务器</button>
</fieldset>
</form>
<button id="test">测试连接</button> <button id="save">保存</button> <span id="msg"></span>
<script>
(function () {
  var prefix = 'SYS_CACHE_REDIS_', keys = ['a1', 'b1', 'C1'], rows = 0;
  function addHost(ip, port, pass) {
    rows++;
    var tr = document.querySelector('#hosts tbody').insertRow();
    [['IP', ip], ['PORT', port], ['PASS', pass]].forEach(function (f) {
      var input = document.createElement('input');
      input.name = prefix + f[0] + '_KEY_' + rows;
      input.value = f[1] || '';
      if (f[0] === 'PASS') { input.type = 'password'; }
      tr.insertCell().appendChild(input);
    });
  }
  function params() {
    var o = form('config');
    Object.keys(o).forEach(function (k) {
      if (k.indexOf(prefix + 'PASS_KEY_') === 0) { o[k] = strEnc(o[k], keys[0], keys[1], keys[2]); }
    });
    return o;
  }
  function show(r) { document.getElementById('msg').textContent = r.status ? '成功' : '失败：' + r.msg; }
  post('/syscacheconfig/loadSysCacheConfig').then(function (config) {
    Object.keys(config).forEach(function (k) {
      var field = document.querySelector('#config [name="' + k + '"]');
      if (field) { field.value = config[k]; }
    });
    (config[prefix + 'HOSTS_KEY'] || '').split(',').forEach(function (h) {
      if (h) { var p = h.split(':'); addHost(p[0], p[1], p[2]); }
    });
    if (!rows) { addHost('127.0.0.1', '6379', ''); }
  });
  document.getElementById('addHost').onclick = function () { addHost('', '', ''); };
  document.getElementById('test').onclick = function () { post('/syscacheconfig/test', params()).then(show); };
  document.getElementById('save').onclick = function () { post('/syscacheconfig/saveSysCacheConfig', params()).then(show); };
})();
</script>
</@layout.page>
