<#-- Web API client codes (TempoApiInfoController): the interfaces offered to other systems; per
     interface, the client codes with their call codes, issued, enabled, disabled or removed. A
     request id is base64("client code#call code#current milliseconds"). -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.webapi>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>${text.api} <select id="apiId"></select></label>
<p id="detail"></p>
<table id="codes">
  <thead><tr><th></th><th>${text.client_code}</th><th>${text.sk_code}</th><th>${text.status}</th><th>${text.desc}</th></tr></thead>
  <tbody></tbody>
</table>
<button id="enable">${text.enable}</button> <button id="disable">${text.disable}</button> <button id="remove">${text.remove}</button>
<fieldset><legend>${text.create}</legend>
<label>${text.client_code} <input id="clientCode"></label>
<label>${text.desc} <input id="desc"></label>
<button id="save">${text.save}</button> <span id="msg"></span>
</fieldset>
<script>
(function () {
  var api = document.getElementById('apiId');
  function apiId() { return api.value; }
  function load() {
    post('/api/view/getApiById', {apiId: apiId()}).then(function (a) {
      var d = document.getElementById('detail');
      d.innerHTML = '';
      [a.type + ' ' + a.url, a.inParam, a.outParam, a.desc].forEach(function (t) {
        d.appendChild(document.createTextNode((t || '').replace(/<br\/>/g, ' ')));
        d.appendChild(document.createElement('br'));
      });
    });
    post('/api/view/listApiCodeInfos', {apiId: apiId(), page: 1, rows: 100}).then(function (grid) {
      table('codes', grid.rows, ['clientCode', 'skCode', 'status', 'desc'], 'clientCode');
    });
  }
  function each(url, extra) {
    Promise.all(checked('codes').map(function (c) {
      return post(url, Object.assign({apiId: apiId(), clientCode: c}, extra || {}));
    })).then(load);
  }
  post('/api/view/getApis', {appId: 'tempo'}).then(function (apis) {
    apis.forEach(function (a) { api.add(new Option(a.name + ' (' + a.type + ')', a.apiId)); });
    load();
  });
  api.onchange = load;
  document.getElementById('enable').onclick = function () { each('/api/view/updateStatus', {status: true}); };
  document.getElementById('disable').onclick = function () { each('/api/view/updateStatus', {status: false}); };
  document.getElementById('remove').onclick = function () { each('/api/view/removeClientCode'); };
  document.getElementById('save').onclick = function () {
    var code = document.getElementById('clientCode').value;
    post('/api/view/isExist', {code: code, apiId: apiId()}).then(function (exists) {
      if (exists) { document.getElementById('msg').textContent = text.exists; return; }
      post('/api/view/gen', {clientCode: code, apiId: apiId()}).then(function (sk) {
        return post('/api/view/saveCodeInfo', {apiId: apiId(), clientCode: code, skCode: sk, status: '1',
          desc: document.getElementById('desc').value});
      }).then(load);
    });
  };
})();
</script>
</@layout.page>
