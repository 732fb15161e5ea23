<#-- Global parameters (GlobalParamsController): the tempo_* parameters, edited and saved. -->
<#import "/common/layout.ftl" as layout>
<#assign text = i18ndict?eval_json.parameters>
<@layout.page title=text.title>
<h2>${text.title}</h2>
<table id="params">
  <thead><tr><th>${text.key}</th><th>${text.value}</th></tr></thead>
  <tbody></tbody>
</table>
<button id="save">${text.save}</button> <span id="msg"></span>
<script>
(function () {
  var text = i18ndict.parameters;
  var body = document.querySelector('#params tbody');
  function post(url, params) {
    return fetch(contextPath + url, {method: 'POST', credentials: 'same-origin',
      headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(params)})
      .then(function (r) { return r.json(); });
  }
  post('/globalparams/getTempoParams', {}).then(function (configs) {
    configs.forEach(function (c) {
      var row = body.insertRow();
      row.insertCell().textContent = c.key;
      var input = document.createElement('input');
      input.name = c.key;
      input.value = c.value == null ? '' : c.value;
      row.insertCell().appendChild(input);
    });
  });
  document.getElementById('save').onclick = function () {
    var data = [];
    body.querySelectorAll('input').forEach(function (i) { data.push({key: i.name, value: i.value}); });
    post('/globalparams/updataTempoParams', {data: JSON.stringify(data)}).then(function (r) {
      document.getElementById('msg').textContent = r.msg === 'succeed' ? text.save_succeed : text.save_fail;
    });
  };
})();
</script>
</@layout.page>
