<#-- Data portal (OutlookController): the user's collections and subscriptions, then the published
     achievements in their folders; a resource opens in the content frame and can be subscribed to
     (mailed when its data is updated), collected, or made the home page. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.portal>
<@layout.page title=text.title>
<@admin.script/>
<style>#tree{float:left;width:30%}#content{width:68%;height:600px;border:1px solid #ccc}li span{cursor:pointer}</style>
<h3>${text.title}</h3>
<div id="tree"></div>
<div><span id="selected"></span>
<button id="subscribe">订阅</button> <button id="collect">收藏</button> <button id="home">设为主页</button> <span id="msg"></span></div>
<iframe id="content" name="content"></iframe>
<script>
(function () {
  var selected = null;
  function title(item) {
    var key = (item.title || '').replace(/^portal\./, '');
    return (i18ndict.portal && i18ndict.portal[key]) || item.title;
  }
  function render(items) {
    var ul = document.createElement('ul');
    (items || []).forEach(function (item) {
      if (!item) { return; }
      var li = document.createElement('li'), label = document.createElement('span');
      label.textContent = title(item);
      if (item.type !== 'folder') {
        label.onclick = function () {
          selected = item;
          document.getElementById('selected').textContent = title(item);
          document.getElementById('content').src = contextPath + item.name;
        };
      }
      li.appendChild(label);
      if (item.children && item.children.length) { li.appendChild(render(item.children)); }
      ul.appendChild(li);
    });
    return ul;
  }
  function load() {
    post('/outLook/queryFolderByUserid').then(function (r) {
      var tree = document.getElementById('tree');
      tree.innerHTML = '';
      tree.appendChild(render(r.treeData));
      var page = r.homepage && r.homepage.page;
      if (page) { document.getElementById('content').src = contextPath + page.name; }
    });
  }
  function mark(kind) {
    if (!selected) { return; }
    post('/subscribe/subscribeBycode', {code: selected.code, isSubOrCollect: kind, value: '1', type: selected.type})
      .then(function (ok) { document.getElementById('msg').textContent = ok === true ? '已保存' : '失败'; load(); });
  }
  document.getElementById('subscribe').onclick = function () { mark('subscribe'); };
  document.getElementById('collect').onclick = function () { mark('collect'); };
  document.getElementById('home').onclick = function () {
    if (selected) {
      post('/outLook/setHomepage', {url: selected.name}).then(function (r) { document.getElementById('msg').textContent = r.msg; });
    }
  };
  load();
})();
</script>
</@layout.page>
