# Script of the Python node in python.xml: reads X, V and S, sets Y, T, W and the exit value.
Y = X * sum(V)
T = S.upper() + ' in ' + PROJECT_NAME
W = [2 * v for v in V]
EXIT_VALUE = 0 if len(V) > 1 else 1
