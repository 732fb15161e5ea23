<#-- Part-time employees of a department (OrgController /org/view/addOrgPartUser), a fragment for a
  page's dialog: the employees not yet in the department (userorg/listOrgUnselectedUserByOrg, its
  "currentOrgId" in the fragment's data-org-id); the picked ones are the check boxes named "userId". -->
<div class="org-part-user"><table><thead><tr><th></th><th>姓名</th><th>编码</th><th>部门</th></tr></thead><tbody></tbody></table></div>
<script>
(function () {
  var box = document.currentScript.previousElementSibling;
  fetch('${springMacroRequestContext.contextPath}/userorg/listOrgUnselectedUserByOrg', {method: 'POST', credentials: 'same-origin',
      body: new URLSearchParams({currentOrgId: box.dataset.orgId || '', page: 1, rows: 100})}).then(function (r) { return r.json(); })
    .then(function (grid) {
      (grid.rows || []).forEach(function (u) {
        var tr = box.querySelector('tbody').insertRow();
        tr.insertCell().innerHTML = '<input type="checkbox" name="userId">';
        tr.cells[0].firstChild.value = u.id || u.ID;
        [u.name || u.NAME, u.code || u.CODE, u.deptName || u.DEPTNAME].forEach(function (v) { tr.insertCell().textContent = v == null ? '' : v; });
      });
    });
})();
</script>
