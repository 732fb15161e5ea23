<#-- A table's rows (DataViewController /dataview/tabledata?dsId=&name=&type=): its columns and a page of its rows. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title="表数据">
<@admin.script/>
<table id="rows"><thead><tr></tr></thead><tbody></tbody></table>
<script>
var isAdmin = ${isAdmin?c};
var params = Object.fromEntries(new URLSearchParams(location.search));
post('/dataview/getColRowDatas', params).then(function (r) {
  var head = document.querySelector('#rows thead tr'), body = document.querySelector('#rows tbody');
  (r.cols || []).forEach(function (c) { var th = document.createElement('th'); th.textContent = c.title || c.name; head.appendChild(th); });
  ((r.rows || {}).rows || []).forEach(function (row) {
    var tr = body.insertRow();
    (r.cols || []).forEach(function (c) { tr.insertCell().textContent = row[c.name] == null ? '' : row[c.name]; });
  });
});
</script>
</@layout.page>
