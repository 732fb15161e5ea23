<#-- Organisation (OrgController): the tree of organisations and departments; add, enable, disable, remove. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<@layout.page title=i18ndict?eval_json.organization.title>
<@admin.script/>
<h3>${i18ndict?eval_json.organization.title}</h3>
<ul id="tree"></ul>
<fieldset><legend>新建</legend>
<form id="orgForm">
<label>上级 <select name="parentId" id="parents"></select></label>
<label>名称 <input name="name"></label>
<label>编码 <input name="deptCode"></label>
<label>类型 <select name="dLevel"><option value="1">部门</option><option value="0">机构</option></select></label>
<label>排序 <input name="sort" value="1" size="3"></label>
<button type="button" id="save">保存</button>
</form></fieldset>
<button id="enable">启用</button> <button id="disable">停用</button> <button id="remove">删除</button> <span id="msg"></span>
<script>
(function () {
  var parents = document.getElementById('parents');
  function load(pid, ul, depth) {
    post('/org/listOrgByPid', pid ? {pid: pid} : {}).then(function (orgs) {
      orgs.forEach(function (o) {
        var li = document.createElement('li');
        li.innerHTML = '<label><input type="checkbox" value="' + o.id + '"></label>';
        li.firstChild.appendChild(document.createTextNode(o.name + ' (' + (o.deptCode || '') + ')' + (o.isAble === '1' ? '' : ' 停用')));
        ul.appendChild(li);
        parents.add(new Option(new Array(depth + 1).join('-') + o.name, o.id));
        var children = document.createElement('ul');
        li.appendChild(children);
        load(o.id, children, depth + 1);
      });
    });
  }
  function reload() {
    document.getElementById('tree').innerHTML = '';
    parents.innerHTML = '';
    load(null, document.getElementById('tree'), 0);
  }
  function ids() {
    return Array.prototype.map.call(document.querySelectorAll('#tree input:checked'), function (b) { return b.value; }).join(',');
  }
  function show(r) {
    document.getElementById('msg').textContent = r === true || r.success ? '成功' : (r.msg || '失败');
    reload();
  }
  document.getElementById('save').onclick = function () {
    var org = form('orgForm');
    org.simpleName = org.name;
    post('/org/save', {org: JSON.stringify(org)}).then(show);
  };
  document.getElementById('enable').onclick = function () { post('/org/enable', {ids: ids()}).then(show); };
  document.getElementById('disable').onclick = function () { post('/org/disable', {ids: ids()}).then(show); };
  document.getElementById('remove').onclick = function () { post('/org/remove', {ids: ids()}).then(show); };
  reload();
})();
</script>
</@layout.page>
