<#-- Not found (view "/error404" of the controllers that find no such item). -->
<!DOCTYPE html>
<html>
<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title>未找到</title></head>
<body><h3>未找到</h3><p>您要查看的内容不存在。</p></body>
</html>
