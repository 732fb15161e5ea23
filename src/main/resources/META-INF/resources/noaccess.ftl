<#-- No access (view "/noaccess" of the controllers that refuse a page to the user). -->
<!DOCTYPE html>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>无权访问</title></head>
<body><h3>无权访问</h3><p>您没有访问此页面的权限。</p></body>
</html>
