<#-- Mobile portal folder (MobileProtalController): its subfolders that hold achievements, then its
     achievements; back to the folder above. -->
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>${(folderName!"")?html}</title></head>
<body>
<p><a href="${springMacroRequestContext.contextPath}/mobileportal/listviewById?id=${(parentId!"")?url("UTF-8")}">返回</a> ${(folderName!"")?html}</p>
<ul>
<#list listview![] as item>
<#if item.type == "folder">
<li><a href="${springMacroRequestContext.contextPath}/mobileportal/listview?pid=${item.id?url("UTF-8")}">${(item.name!"")?html}</a></li>
<#else>
<li><a href="${springMacroRequestContext.contextPath}/${(item.url!"")}">${(item.name!"")?html}</a></li>
</#if>
</#list>
</ul>
</body>
</html>
