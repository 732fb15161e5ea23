<#-- One's own analysis (MyanalyzeController /myanalyze/view/{appId}/{id}): the saved copy of a scene, its name and its
     content (the scene's JSON). -->
<#import "/common/layout.ftl" as layout>
<@layout.page title="我的分析">
<h3 id="name"></h3>
<pre id="content"></pre>
<script>
var sceneId = '${sceneId?js_string}';
var sceneName = '${sceneName}';
var scene = '${(scene!"")?js_string}';
var platformProp = ${platformProp!'{}'};
document.getElementById('name').textContent = sceneName;
document.getElementById('content').textContent = scene;
</script>
</@layout.page>
