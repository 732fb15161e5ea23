<#-- Mail server (MailController): the server, sender account and password, SSL, batches and the
     subscription mail text; saving sends a test mail to the sender first and saves only if it went.
     The password goes DES-encoded (des.js, keys A1 b1 C1); the page shows a mask in its place. -->
<#import "/common/layout.ftl" as layout>
<#import "/common/admin.ftl" as admin>
<#assign text = i18ndict?eval_json.mail>
<@layout.page title=text.title>
<@admin.script/>
<script src="${springMacroRequestContext.contextPath}/js/des.js"></script>
<h3>${text.title}</h3>
<form id="mail">
<label>服务器 <input name="host" value="${(mailInfo.host!)?html}"></label>
<label>端口 <input name="port" value="${mailInfo.port?c}" size="5"></label>
<label>安全链接(SSL) <select name="enableSSL"><option value="0">否</option><option value="1"<#if mailInfo.enableSSL == 1> selected</#if>>是</option></select></label><br>
<label>发件邮箱 <input name="from" value="${(mailInfo.from!)?html}"></label>
<label>密码(授权码) <input name="password" type="password" value="${(mailInfo.password!)?html}"></label><br>
<label>分批发送 <select name="enableBatch"><option value="0">否</option><option value="1"<#if mailInfo.enableBatch == 1> selected</#if>>是</option></select></label>
<label>每批人数 <input name="batchSize" value="${mailInfo.batchSize?c}" size="5"></label><br>
<label>订阅邮件正文 <textarea name="mailTemplate" rows="4" cols="60">${(mailInfo.mailTemplate!)?html}</textarea></label>
</form>
<button id="save">测试并保存</button> <span id="msg"></span>
<script>
(function () {
  document.getElementById('save').onclick = function () {
    var info = form('mail');
    info.password = strEnc(info.password, 'A1', 'b1', 'C1');
    // the page shows the resource name placeholder in Chinese; it is stored as resourceName
    info.mailTemplate = info.mailTemplate.replace(/\$\{资源名称\}/g, '$' + '{resourceName}');
    post('/mail/save', {info: JSON.stringify(info)}).then(function (r) {
      document.getElementById('msg').textContent = r.status ? '已保存' : '失败：' + r.msg;
    });
  };
})();
</script>
</@layout.page>
