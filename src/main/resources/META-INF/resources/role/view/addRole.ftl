<#-- New role (RoleController /role/add), a fragment for a page's dialog: the fields that /role/saveRole takes. -->
<form class="role-form">
<label>名称 <input name="name"></label>
<label>编码 <input name="roleCode"></label>
<label>排序 <input name="sort" value="1" size="3"></label>
<label>描述 <input name="describe"></label>
<input type="hidden" name="roleType" value="0"><input type="hidden" name="deptId"><input type="hidden" name="deptName">
</form>
