<#-- Excel import (ImpCommonController): pick the import (config.import.xml id), download its template,
     upload a workbook under a root organisation; rows with errors come back in an error file. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.i18ndict.impexp>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<form id="importForm">
<label>${text.config} <select name="configId" id="configId">
  <option value="tempo.import.org">${text.config_org}</option>
  <option value="tempo.import.emp">${text.config_emp}</option>
</select></label>
<a href="#" id="template">${text.template}</a><br>
<label>${text.root_org} <select id="root"></select></label>
<input type="file" name="file" accept=".xls,.xlsx">
<button type="button" id="upload">${text.upload}</button>
</form>
<p id="msg"></p>
<script>
(function () {
  var msg = document.getElementById('msg');
  var root = document.getElementById('root');
  post('/org/listOrgByPid', {pid: '1'}).then(function (orgs) {
    orgs.forEach(function (o) {
      var option = new Option(o.name, o.id);
      option.dataset.code = o.deptCode;
      option.dataset.dlc = o.dLevelCode;
      root.add(option);
    });
  });
  document.getElementById('template').onclick = function () {
    location.href = contextPath + '/importcommon/service/downloadTemplate?configId=' + document.getElementById('configId').value;
    return false;
  };
  document.getElementById('upload').onclick = function () {
    var data = new FormData(document.getElementById('importForm'));
    var org = root.options[root.selectedIndex];
    data.append('rootOrgId', org ? org.value : '');
    data.append('rootOrgCode', org ? org.dataset.code : '');
    data.append('rootDLevelCode', org ? org.dataset.dlc : '');
    fetch(contextPath + '/importcommon/service/import', {method: 'POST', credentials: 'same-origin',
        headers: {'Request-Csrf-Token': csrfToken}, body: data})
      .then(function (r) { return r.json(); })
      .then(function (r) {
        if (r.type === 'error') {
          msg.innerHTML = '';
          msg.appendChild(document.createTextNode(r.successCount + ' / ' + (r.successCount + r.errorCount) + ' '));
          var a = document.createElement('a');
          a.href = contextPath + '/importcommon/service/downloadError/' + r.errorId + '/' + r.originName;
          a.textContent = i18ndict.i18ndict.impexp.error_file;
          msg.appendChild(a);
        } else {
          msg.textContent = r.message;
        }
      });
  };
})();
</script>
</@layout.page>
