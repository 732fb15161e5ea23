<#-- Add members to a workgroup (WorkgroupController /workgroup/addUserWorkgroup), a fragment for a
  page's dialog: the employees (name filter), picked with the check boxes named "userId" (value: id,
  data-dept-id, data-name). -->
<div class="workgroup-add-user">
<label>姓名 <input class="name"></label>
<table><thead><tr><th></th><th>姓名</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table>
</div>
<script>
(function () {
  var box = document.currentScript.previousElementSibling;
  function list() {
    fetch('${springMacroRequestContext.contextPath}/orguser/listOrgUser', {method: 'POST', credentials: 'same-origin',
        body: new URLSearchParams({name: box.querySelector('.name').value, page: 1, rows: 100})})
      .then(function (r) { return r.json(); }).then(function (grid) {
        var body = box.querySelector('tbody');
        body.innerHTML = '';
        (grid.rows || []).forEach(function (u) {
          var tr = body.insertRow();
          tr.insertCell().innerHTML = '<input type="checkbox" name="userId">';
          tr.cells[0].firstChild.value = u.id;
          tr.cells[0].firstChild.dataset.deptId = u.deptId;
          tr.cells[0].firstChild.dataset.name = u.name;
          [u.name, u.code, u.deptName].forEach(function (v) { tr.insertCell().textContent = v == null ? '' : v; });
        });
      });
  }
  box.querySelector('.name').onchange = list;
  list();
})();
</script>
