<#-- GIS maps (GismapManagerController /gismapManager/view/index): list, search, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.gismap>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<p><a href="${springMacroRequestContext.contextPath}/gismapManager/view/index_icons">图标</a></p>
<label>查询 <input id="searchWord"></label> <button id="query">查询</button>
<table id="maps"><thead><tr><th></th><th>编码</th><th>名称</th><th>默认</th><th>启用</th></tr></thead><tbody></tbody></table>
<button id="remove">删除</button> <span id="msg"></span>
<script>
(function () {
  function list() {
    post('/gismapManager/listGismapByPage', {searchWord: document.getElementById('searchWord').value, page: 1, rows: 100})
      .then(function (grid) { table('maps', grid.rows, ['code', 'name', 'isDefault', 'enabled'], 'code'); });
  }
  document.getElementById('query').onclick = list;
  document.getElementById('remove').onclick = function () {
    Promise.all(checked('maps').map(function (code) { return post('/gismapManager/removeGismap', {code: code}); }))
      .then(function () { document.getElementById('msg').textContent = '成功'; list(); });
  };
  list();
})();
</script>
</@layout.page>
