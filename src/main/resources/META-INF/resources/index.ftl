<#-- Home page (LoginController): the user, log out, and the system pages the user may open. -->
<#import "/common/layout.ftl" as layout>
<#assign text = i18ndict?eval_json.login>
<@layout.page title=title>
<h2>${title}</h2>
<p>${text.welcome}${username!""} <a href="${springMacroRequestContext.contextPath}/logout">${text.logout}</a></p>
<ul id="pages">
<#list pages as page>
  <li><a href="${springMacroRequestContext.contextPath}${page.url}">${page.title}</a></li>
</#list>
</ul>
</@layout.page>
