<#--
  Script helpers of the system pages (organisation, employees, accounts, roles, workgroups, online
  users): <#import "/common/admin.ftl" as admin> <@admin.script/>, then
    post(url, params)            POST form parameters (with the session's CSRF token) -> JSON (or text)
    table(id, rows, columns, key) fill the table's tbody: a check box with the row's key (default id), the columns
    checked(id)                  the keys of the checked rows
    form(id)                     the named fields of a form as an object
-->
<#macro script>
<script>
var csrfToken = '${((Session["Request-Csrf-Token"])!"")?js_string}';
function post(url, params) {
  return fetch(contextPath + url, {method: 'POST', credentials: 'same-origin',
      headers: {'Request-Csrf-Token': csrfToken}, body: new URLSearchParams(params || {})})
    .then(function (r) { return r.text(); })
    .then(function (t) { try { return JSON.parse(t); } catch (e) { return t; } });
}
function table(id, rows, columns, key) {
  var body = document.querySelector('#' + id + ' tbody');
  body.innerHTML = '';
  (rows || []).forEach(function (row) {
    var tr = body.insertRow();
    var box = document.createElement('input');
    box.type = 'checkbox';
    box.value = row[key || 'id'];
    tr.insertCell().appendChild(box);
    columns.forEach(function (c) { tr.insertCell().textContent = row[c] == null ? '' : row[c]; });
  });
}
function checked(id) {
  return Array.prototype.map.call(document.querySelectorAll('#' + id + ' tbody input:checked'), function (b) { return b.value; });
}
function form(id) {
  var o = {};
  new FormData(document.getElementById(id)).forEach(function (v, k) { o[k] = v; });
  return o;
}
</script>
<style>
body{font-family:sans-serif;font-size:13px;margin:12px}
table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:3px 6px}
fieldset{margin-bottom:12px}label{margin-right:10px}
</style>
</#macro>
