<#-- Edit a role (RoleController /role/edit), a fragment for a page's dialog: the fields that /role/updateRoles takes. -->
<form class="role-form">
<input type="hidden" name="id">
<label>名称 <input name="name"></label>
<label>编码 <input name="roleCode"></label>
<label>排序 <input name="sort" size="3"></label>
<label>描述 <input name="describe"></label>
<input type="hidden" name="roleType"><input type="hidden" name="deptId"><input type="hidden" name="deptName">
</form>
