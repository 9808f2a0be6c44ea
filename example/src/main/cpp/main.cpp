#include <iostream>

int main()
{
    std::cout << "Hello from the example" << std::endl;
    return 0;
}
