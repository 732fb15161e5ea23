<#-- The platform's header frame (SysheaderController /header/index): the page head of the "mup" tag
     library, the chart themes, the user and organisation, the licence notice and the system menu. -->
<!DOCTYPE html>
<html>
<head>
<@mup.header/>
<script src="${request.contextPath}/theme/tempothemes"></script>
<script>var platformProp = ${platformProp!'{}'};</script>
</head>
<body>
<div id="header">
  <a href="${request.contextPath}${portal_url}">${orgName!""}</a>
  <span id="user">${userName!""}</span>
  <#if tempoWarningText?has_content><span id="warning">${tempoWarningText}</span></#if>
  <a href="${request.contextPath}/logout">logout</a>
</div>
<#if isAdmin>
<ul id="menu"></ul>
<script>
fetch(contextPath + '/sysmenu/loadSystemMenus', {method: 'POST', credentials: 'same-origin',
    headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: 'locate=3'})
  .then(function (r) { return r.json(); })
  .then(function (menus) {
    (function add(list, ul) {
      list.forEach(function (m) {
        var li = document.createElement('li');
        var a = document.createElement('a');
        a.href = contextPath + m.name;
        a.textContent = m.title;
        li.appendChild(a);
        ul.appendChild(li);
        if (m.children) { var sub = document.createElement('ul'); li.appendChild(sub); add(m.children, sub); }
      });
    })(menus, document.getElementById('menu'));
  });
</script>
</#if>
</body>
</html>
