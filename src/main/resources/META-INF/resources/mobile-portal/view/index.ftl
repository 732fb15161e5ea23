<#-- Mobile portal (MobileProtalController): the top folders that hold achievements (and "其他" for those
     at the top), and the user's collections. -->
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>数据门户</title></head>
<body>
<p>${(userName!"")?html}</p>
<ul>
<#list folders![] as folder>
<li><a href="${springMacroRequestContext.contextPath}/mobileportal/listview?pid=${folder.id?url("UTF-8")}">${(folder.name!"")?html}</a></li>
</#list>
</ul>
<h4>我的收藏</h4>
<ul>
<#list collects![] as c>
<li><a href="${springMacroRequestContext.contextPath}/publish/show/${(c.parentId!"")?url("UTF-8")}/${(c.code!"")?url("UTF-8")}">${(c.name!"")?html}</a></li>
</#list>
</ul>
</body>
</html>
