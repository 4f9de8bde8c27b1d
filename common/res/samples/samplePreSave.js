// Sample pre-save script. Name it in an import option set (Scripts/PreSaveScript0) to run it before
// each imported object is saved. The function preSave is called with the object and a map of
// parameters; returning anything but true stops the import of that object.
function preSave(object, params)
{
	print("Pre-save script: saving an object of class " + object.getClassName());
	return true;
}
