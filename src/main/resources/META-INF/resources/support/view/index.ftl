<#-- Help documents (SupportController /support/index/{type}): the subject's folders and files
     (supportData, from help_plugin_<locale>.xml); a file opens from support/<locale>/<subject>/<folder>/. -->
<!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=UTF-8">
<title>Help</title>
</head>
<body>
<ul id="tree"></ul>
<iframe id="doc" style="width:100%;height:600px;border:0"></iframe>
<script>
(function () {
  var subject = ${supportData!'null'};
  var base = '${request.contextPath}/support/zh_CN/';
  function add(node, path, ul) {
    var li = document.createElement('li');
    li.textContent = node.title;
    ul.appendChild(li);
    var sub = document.createElement('ul');
    li.appendChild(sub);
    (node.children || []).forEach(function (c) { if (c) add(c, path + c.id + '/', sub); });
    (node.data || []).forEach(function (f) {
      var item = document.createElement('li');
      var a = document.createElement('a');
      a.href = '#';
      a.textContent = f;
      a.onclick = function () { document.getElementById('doc').src = base + path + f; return false; };
      item.appendChild(a);
      sub.appendChild(item);
    });
  }
  if (subject) add(subject, subject.id + '/', document.getElementById('tree'));
})();
</script>
</body>
</html>
