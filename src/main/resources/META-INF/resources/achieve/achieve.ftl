<#--
  The publishing panel of the achievement pages (/achieve/index, /achieve/index_designer):
    <#import "/achieve/achieve.ftl" as achieve> <@achieve.panel/>, then showTheme(themeId)
  shows a visual analysis (theme): its published scenes (/achieve/getScenes) and those not yet published
  (/achieve/getUnPublish), publishes, withdraws and shares them (/achievepublish/...). Needs admin.ftl's script.
-->
<#macro panel>
<div id="theme" style="display:none">
<h4 id="themeName"></h4>
<table id="published">
<thead><tr><th></th><th>已发布</th><th>类型</th><th>手机版</th></tr></thead>
<tbody></tbody>
</table>
<button id="withdraw">撤销发布</button>
<table id="unpublished">
<thead><tr><th></th><th>未发布</th><th>类型</th></tr></thead>
<tbody></tbody>
</table>
<button id="publish">发布</button> <button id="syncAll">同步发布</button>
<fieldset><legend>分享</legend>
<label>用户 id(逗号分隔) <input id="shareUsers" size="40"></label>
<label><input type="checkbox" id="shareAll"> 所有用户</label>
<label><input type="checkbox" id="enableComment" checked> 允许评论</label>
<label><input type="checkbox" id="enableSaveAs"> 允许另存为我的分析</label>
<button id="share">分享选中的场景</button>
</fieldset>
<span id="msg"></span>
</div>
<script>
var currentTheme = null;
function codes(id) {
  return checked(id).filter(function (c) { return c !== currentTheme; });
}
function lists(sceneCodes) {
  return {themeId: currentTheme, sceneCodes: JSON.stringify(sceneCodes), tIds: '[]', reports: '[]', freedoms: '[]'};
}
function done(r) {
  document.getElementById('msg').textContent = r && (r.msg === 'succeed' || r.flag) ? '完成' : '失败';
  showTheme(currentTheme);
}
function showTheme(themeId, name) {
  currentTheme = themeId;
  document.getElementById('theme').style.display = '';
  if (name) { document.getElementById('themeName').textContent = name; }
  post('/achieve/getScenes', {pid: themeId}).then(function (rows) {
    table('published', rows, ['NAME', 'TYPE', 'HASMOBILE'], 'ID');
  });
  post('/achieve/getUnPublish', {pid: themeId}).then(function (rows) {
    table('unpublished', rows, ['NAME', 'TYPE'], 'ID');
  });
}
document.getElementById('publish').onclick = function () {
  post('/achievepublish/partPublish', lists(codes('unpublished'))).then(done);
};
document.getElementById('syncAll').onclick = function () {
  post('/achievepublish/syncPublish', lists(codes('unpublished').concat(codes('published')))).then(done);
};
document.getElementById('withdraw').onclick = function () {
  var p = lists(codes('published'));
  p.allFlag = 'false';
  post('/achievepublish/removePublish', p).then(done);
};
document.getElementById('share').onclick = function () {
  var users = document.getElementById('shareUsers').value.split(',').map(function (s) { return s.trim(); })
      .filter(function (s) { return s; });
  codes('published').forEach(function (code) {
    post('/achievepublish/assign', {objId: code, pid: currentTheme,
      isAnonAccess: String(document.getElementById('shareAll').checked),
      enableComment: document.getElementById('enableComment').checked ? '1' : '0',
      enableSaveAsMyAnalyze: document.getElementById('enableSaveAs').checked ? '1' : '0',
      roleIds: '[]', orgIds: '[]', hasProgenyOrgIds: '[]', orgLevelCodes: '[]', noRenderOrgIds: '[]', workgroupIds: '[]',
      userIds: JSON.stringify(users)}).then(done);
  });
};
</script>
</#macro>
