<#-- Subscription management (SubscribeManagerController): the subscribed scenes and reports, with
     their subscribers and last send time; for one resource, whether it meets the mail condition now
     (with the steps of the check) and its subscribers; reset its send record so it is mailed again. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.subscribemgr>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>名称或类型 <input id="searchWord"></label> <button id="query">查询</button>
<table id="resources"><thead><tr><th></th><th>名称</th><th>类型</th><th>所属应用</th><th>所属工程</th><th>订阅人数</th><th>最近发送</th></tr></thead><tbody></tbody></table>
<button id="info">查看发送条件</button> <button id="reset">重新发送</button>
<pre id="detail"></pre>
<script>
(function () {
  function list() {
    post('/subscribeManager/listSubscribe', {searchWord: document.getElementById('searchWord').value, page: 1, rows: 100})
      .then(function (grid) {
        table('resources', grid.rows, ['RES_NAME', 'RES_TYPE', 'VISUAL_NAME', 'PROJECT_NAME', 'USER_COUNT', 'SENDTIME'], 'RES_CODE');
      });
  }
  document.getElementById('query').onclick = list;
  document.getElementById('info').onclick = function () {
    var code = checked('resources')[0];
    if (!code) { return; }
    post('/subscribeManager/getSingleSubscribeInfo', {resourceCode: code}).then(function (r) {
      var lines = r.errorCode ? ['无订阅条件 ' + (r.error || '')] : ['最近发送：' + r.hasSendTime]
        .concat(r.meetingLog.map(function (l) { return '  ' + l; }))
        .concat(['订阅人：' + r.shareTarget.map(function (u) { return u.name + '<' + (u.email || '') + '>'; }).join(', ')]);
      document.getElementById('detail').textContent = lines.join('\n');
    });
  };
  document.getElementById('reset').onclick = function () {
    Promise.all(checked('resources').map(function (code) { return post('/subscribeManager/resetHasSendedTime', {resourceCode: code}); }))
      .then(list);
  };
  list();
})();
</script>
</@layout.page>
