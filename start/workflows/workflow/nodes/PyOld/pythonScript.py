# Script of the version-3 Python node in python-v3.xml, kept where version 3 kept it.
Y = X * 2
print('design', DESIGN_ID, 'of', VELROTIX_USER, 'in', PROJECT_NAME)
EXIT_VALUE = 0
