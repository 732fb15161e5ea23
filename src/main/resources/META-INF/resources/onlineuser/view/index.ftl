<#-- Online users (OnlineUserController): the sessions of the logged-in users; kick a user out. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.onlineuser>
<@layout.page title=text.title>
<@admin.script/>
<h3>${text.title}</h3>
<label>账号或姓名 <input id="name"></label> <button id="query">查询</button>
<table id="users"><thead><tr><th></th><th>账号</th><th>姓名</th><th>编码</th><th>部门</th><th>地址</th><th>登录时间</th></tr></thead><tbody></tbody></table>
<button id="kick">踢出</button> <span id="msg"></span>
<script>
(function () {
  function list() {
    post('/onlineuser/getOnlineList', {name: document.getElementById('name').value, page: 1, rows: 100}).then(function (grid) {
      table('users', grid.rows, ['loginname', 'username', 'usercode', 'deptname', 'ip', 'logintime'], 'loginname');
    });
  }
  document.getElementById('query').onclick = list;
  document.getElementById('kick').onclick = function () {
    Promise.all(checked('users').map(function (login) { return post('/onlineuser/kickPerson', {loginName: login}); }))
      .then(function () { list(); });
  };
  list();
})();
</script>
</@layout.page>
