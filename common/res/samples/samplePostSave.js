// Sample post-save script. Name it in an import option set (Scripts/PostSaveScript0) to run it after
// each imported object is saved. The function postSave is called with the saved object and a map
// of parameters; it returns true when it succeeded.
function postSave(object, params)
{
	print("Post-save script: saved an object of class " + object.getClassName());
	return true;
}
