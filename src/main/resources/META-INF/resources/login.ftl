<#-- Log in (LoginController): account and password, posted to /login; then the home page. -->
<#import "/common/layout.ftl" as layout>
<#assign text = i18ndict?eval_json.login>
<@layout.page title=title>
<h2>${title}</h2>
<form id="login">
  <p><label>${text.username} <input name="username" autofocus></label></p>
  <p><label>${text.password} <input name="password" type="password"></label></p>
  <p><button type="submit">${text.submit}</button> <span id="msg"></span></p>
</form>
<script>
document.getElementById('login').onsubmit = function (e) {
  e.preventDefault();
  fetch(contextPath + '/login', {method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(this))})
    .then(function (r) { return r.json(); })
    .then(function (r) {
      if (r.status === 'true') {
        location.href = contextPath + '/';
      } else {
        document.getElementById('msg').textContent = r.msg;
      }
    });
};
</script>
</@layout.page>
