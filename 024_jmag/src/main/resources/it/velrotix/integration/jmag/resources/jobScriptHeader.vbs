' Header of the scripts that the JMAG node runs with cscript (run, test model): the procedures that their
' generated main() calls, on the JMAG-Designer application that main() puts in "designer". A failed step writes
' its error to stderr and ends the script with -1, which the job reports.
Language="VBSCRIPT"

Dim designer
Dim starter
Dim fso
Dim stdout
Dim stderr
Dim xmlDoc

SetLocale(1033)

Sub checkError(what)
	If Err.Number <> 0 Then
		stderr.WriteLine(what & ": " & Err.Description)
		WScript.Quit(-1)
	End If
End Sub

Sub loadModel(path)
	On Error Resume Next
	designer.Load(path)
	checkError("loadModel(" & path & ")")
	On Error GoTo 0
End Sub

Function getModel(modelId)
	On Error Resume Next
	Set getModel = designer.GetModel(modelId)
	checkError("getModel(" & modelId & ")")
	On Error GoTo 0
End Function

Function getStudy(model, studyId)
	On Error Resume Next
	Set getStudy = model.GetStudy(studyId)
	checkError("getStudy(" & studyId & ")")
	On Error GoTo 0
End Function

Function getDesign(study)
	Set getDesign = study.GetDesignTable()
End Function

Sub deleteResult(study)
	study.DeleteResult()
End Sub

Sub restoreCadLink(model, sleepMillis)
	model.RestoreCadLink()
	WScript.Sleep(sleepMillis)
End Sub

Sub setParameter(design, parameterId, value)
	On Error Resume Next
	Call design.SetValue(0, parameterId, value)
	checkError("setParameter(" & parameterId & ")")
	On Error GoTo 0
End Sub

Sub setMaterialParameter(study, design, parameterId, value)
	On Error Resume Next
	If Not design.IsMaterialItem(parameterId) Then
		stderr.WriteLine("setMaterialParameter(" & parameterId & "): not a material of " & study.GetName())
		WScript.Quit(-1)
	End If
	Call design.SetValue(0, parameterId, value)
	checkError("setMaterialParameter(" & parameterId & ")")
	On Error GoTo 0
End Sub

Sub applyCadParameters(study)
	study.GetDesignTable().ApplyCadParameters()
End Sub

Sub closeCadLink(model, sleepMillis)
	model.CloseCadLink()
	WScript.Sleep(sleepMillis)
End Sub

Sub deleteMesh(study)
	study.DeleteMesh()
End Sub

Sub runStudy(study, warningAsError, saveRun, sleepMillis)
	On Error Resume Next
	stdout.WriteLine("Run " & study.GetName())
	study.Run()
	checkError("runStudy(" & study.GetName() & ")")
	On Error GoTo 0
	For i = 0 To study.NumWarnings() - 1
		stdout.WriteLine("Warning: " & study.GetWarning(i))
		If warningAsError Then
			stderr.WriteLine("runStudy(" & study.GetName() & "): " & study.GetWarning(i))
			WScript.Quit(-1)
		End If
	Next
	If saveRun Then
		designer.Save()
	End If
	WScript.Sleep(sleepMillis)
End Sub

Sub exportImage(dir, model, study, studyId, extension)
	On Error Resume Next
	study.ExportImage(dir & "\" & model.GetName() & "_" & study.GetName() & "_" & studyId & extension)
	checkError("exportImage(" & extension & ")")
	On Error GoTo 0
End Sub

Function sizeText(item)
	If item.Volume() > 0 Then
		sizeText = CStr(item.Volume())
	Else
		sizeText = CStr(item.Area())
	End If
End Function

Function getPart(modelId, partId)
	getPart = sizeText(designer.GetModel(modelId).GetPartByIndex(partId))
End Function

Function getPartGroup(modelId, groupId)
	getPartGroup = sizeText(designer.GetModel(modelId).GetGroupList().GetGroup(groupId))
End Function

Function getDatasetColumn(datasetId, columnId)
	Set dataset = designer.GetDataManager().GetDataset(datasetId)
	text = ""
	For row = 0 To dataset.GetRows() - 1
		If row > 0 Then text = text & " "
		text = text & CStr(dataset.GetValue(row, columnId))
	Next
	getDatasetColumn = text
End Function

Function getPostParameter(modelId, studyId, parameterId, dataType)
	On Error Resume Next
	Set study = designer.GetModel(modelId).GetStudy(studyId)
	text = ""
	For i = 0 To study.NumPostParameterValues(parameterId) - 1
		If i > 0 Then text = text & " "
		text = text & CStr(study.PostParameterValue(parameterId, i))
	Next
	checkError("getPostParameter(" & modelId & ", " & studyId & ", " & parameterId & ")")
	On Error GoTo 0
	getPostParameter = text
End Function

Sub closeProject(sleepMillis)
	designer.Close()
	WScript.Sleep(sleepMillis)
End Sub

