<#-- GIS map icons (GismapManagerController /gismapManager/view/index_icons): list, search, preview, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.gismap>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<p><a href="${springMacroRequestContext.contextPath}/gismapManager/view/index">地图</a></p>
<label>查询 <input id="searchWord"></label> <button id="query">查询</button>
<table id="icons"><thead><tr><th></th><th>名称</th><th>编码</th><th>分类</th><th>类型</th><th>图标</th></tr></thead><tbody></tbody></table>
<button id="remove">删除</button> <span id="msg"></span>
<script>
(function () {
  function list() {
    post('/gismapManager/listIconsByPage', {searchWord: document.getElementById('searchWord').value, page: 1, rows: 100})
      .then(function (grid) {
        table('icons', grid.rows, ['name', 'code', 'category', 'type']);
        document.querySelectorAll('#icons tbody tr').forEach(function (tr, i) {
          var img = document.createElement('img');
          img.src = contextPath + '/gismapManager/svgImg/' + encodeURIComponent(grid.rows[i].code);
          img.height = 20;
          tr.insertCell().appendChild(img);
        });
      });
  }
  document.getElementById('query').onclick = list;
  document.getElementById('remove').onclick = function () {
    Promise.all(checked('icons').map(function (id) { return post('/gismapManager/removeIcon', {id: id}); }))
      .then(function () { document.getElementById('msg').textContent = '成功'; list(); });
  };
  list();
})();
</script>
</@layout.page>
