<#-- Organisation picker (OrgController /org/view/orgDialog), a fragment for a page's dialog: the
  organisation tree; the picked one is in the radio buttons named "orgId". -->
<div class="org-dialog"><ul class="org-dialog-tree"></ul></div>
<script>
(function () {
  var root = document.currentScript.previousElementSibling.querySelector('ul');
  function load(pid, ul) {
    fetch('${springMacroRequestContext.contextPath}/org/listOrgByPid', {method: 'POST', credentials: 'same-origin',
        body: new URLSearchParams(pid ? {pid: pid} : {})}).then(function (r) { return r.json(); }).then(function (orgs) {
      orgs.forEach(function (o) {
        var li = document.createElement('li');
        li.innerHTML = '<label><input type="radio" name="orgId"></label><ul></ul>';
        li.querySelector('input').value = o.id;
        li.querySelector('label').appendChild(document.createTextNode(o.name));
        ul.appendChild(li);
        load(o.id, li.querySelector('ul'));
      });
    });
  }
  load(null, root);
})();
</script>
